/*
 * Gives the app its local SQLite phrase database: a prebuilt file named images4 is copied from the
 * assets on first run, and static methods then read and change phrases, categories, favorites,
 * history and daily learning rows in it. initDatabase has to run before any query so that the file
 * exists. Most methods open a fresh ImageDbHelper and writable database, give the handle to a
 * PhraseDao, CategoryDao or LearningDataDao, and close it afterwards. They print any exception and
 * return a default (an empty list, null, false or -1). The language chosen in MyApplication
 * decides whether the english or the vietnamese column is filtered, sorted or written.
 */
package com.zalretro.book.giaotieptiengduc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.SparseArray;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.model.CategoryDao;
import com.zalretro.book.giaotieptiengduc.model.LearningDataDao;
import com.zalretro.book.giaotieptiengduc.model.PhraseDao;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state of its own; every member is static and uses the Context passed in to reach the
 * database file.
 */
public class DatabaseManager {

    /**
     * Returns the database directory with a trailing slash, so callers join the file name straight
     * on (for example dataDir + "/databases/" + "images4"). From API 17 the path comes from
     * ApplicationInfo.dataDir; on older devices it is built by hand from the package name.
     */
    private static String getDatabasePath(Context context) {
        if (Build.VERSION.SDK_INT >= 17)
            return context.getApplicationInfo().dataDir + "/databases/";
        else
            return "/data/data/" + context.getPackageName() + "/databases/";
    }

    /**
     * Turns a value into a SQL string literal by doubling each single quote and wrapping the
     * result in quotes, so O'Neil becomes 'O''Neil'. A null goes through String.valueOf and comes
     * out as the literal 'null', not SQL NULL.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Checks only whether the images4 file exists in the database directory. It does not check the
     * file's size, content or schema version.
     */
    private static boolean databaseExists(Context context) {
        String dbPath = getDatabasePath(context);
        File dbFile = new File(dbPath + "images4");
        return dbFile.exists();
    }

    /**
     * Streams the asset databases/images4 into the database directory in 1024-byte chunks and
     * overwrites any file already there. The loop stops when read returns 0 or -1. The finally
     * block closes both streams on the failure path as well, and the IOException is rethrown after
     * its stack trace is printed.
     */
    private static void copyDatabaseFromAssets(Context context) throws IOException {
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        try {
            String path = getDatabasePath(context);
            // The asset path is relative to the assets root and has to match the file name used by
            // databaseExists; otherwise the copy runs again on every start.
            myInput = context.getAssets().open("databases/images4");
            String outFileName = path + "images4";
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (myOutput != null) {
                myOutput.flush();
                myOutput.close();
            }
            if (myInput != null) {
                myInput.close();
            }
        }
    }

    /**
     * Copies the bundled database only when no images4 file exists yet, so rows the user has
     * written survive later starts. An ImageDbHelper is built before the copy starts. Any
     * IOException from the copy becomes an Error, which is not caught by the usual Exception
     * handlers, so a failed first copy ends the caller unless it catches Error.
     */
    public static void initDatabase(Context context) {
        boolean dbExist = databaseExists(context);
        if (!dbExist) {
            try {
                new ImageDbHelper(context, null);
                copyDatabaseFromAssets(context);
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }

    }

    /**
     * Loads every category, since findWhere gets no filter and no options. It then removes ".png"
     * from each icon name, so "food.png" becomes "food". replace removes every occurrence, not
     * only a trailing one. If an icon is null, the exception is caught and the list is returned as
     * it stands, with the earlier icons already changed.
     */
    public static ArrayList<Category> getCategories(Context context) {
        ArrayList<Category> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            CategoryDao categoryDao = new CategoryDao(context,db);
            result = categoryDao.findWhere(null,null);
            for(int i = 0;i < result.size();i++){
                Category category = result.get(i);
                // The icon field of each Category object in the returned list is changed in place.
                category.icon = category.icon.replace(".png", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the database handle is closed here. The helper is left as it is.
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Returns one page of phrases outside category 30 that have both translations filled in,
     * sorted by the selected language's column.
     */
    public static ArrayList<Phrase> getPhrasesPage(Context context, int page, int limit) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> options = new SparseArray<>();
            // The where values are passed as SQL text, so the empty string is given as the quoted
            // literal '' and not as an empty Java string.
            whereClause.put("category_id","30");
            whereClause.put("english","''");
            whereClause.put("vietnamese","''");
            // Key 5 carries the comparison operator text. Here it is a single "!=".
            options.put(5,"!=");
            // Key 4 carries "offset,count". For page 2 and limit 20 the offset is 2*20 = 40, so
            // the string is "40,20". Pages therefore start at 0.
            options.put(4,(page * limit) + ","+limit);
            int language = MyApplication.getInstance().getSelectedLanguage();
            String orderColumn = language == 0 ? "english" : "vietnamese";
            options.put(3,orderColumn + " ASC");
            result = phraseDao.findWhere(whereClause,options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        return result;
    }

    /**
     * Looks up one phrase by its _id with an "=" comparison. It returns the first row found, or
     * null when there is no match or any exception is caught.
     */
    public static Phrase getPhraseById(Context context, int phraseId) {
        Phrase result = null;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> operatorClause = new SparseArray<>();
            whereClause.put("_id",""+phraseId);
            operatorClause.put(5,"=");
            ArrayList<Phrase> queryResult = phraseDao.findWhere(whereClause, operatorClause);
            if(queryResult.size() > 0){
                result = queryResult.get(0);
            }
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports whether any phrase has this German text together with this translation in the
     * selected language's column. Both values are quoted with quoteLiteral and compared with
     * "like". No % is added, so the pattern must match the whole value, except for any % or _ the
     * caller passes in. SQLite's LIKE ignores case for ASCII letters.
     */
    public static boolean phraseExists(Context context, String phrase,String translate) {
        boolean result = false;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> operatorClause = new SparseArray<>();
            whereClause.put("german",quoteLiteral(phrase));
            String column = MyApplication.getInstance().getSelectedLanguage() == 0 ? "english" : "vietnamese";
            whereClause.put(column,quoteLiteral(translate));
            operatorClause.put(5, "like");
            result= phraseDao.findWhere(whereClause, operatorClause).size() > 0;
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one page of a category. Category 30 is treated on its own: only rows whose
     * selected-language column is empty are kept, newest created_time first. The same ordering by
     * created_time is what lets insertPhrase and updatePhrase move a phrase to the top.
     */
    public static ArrayList<Phrase> getPhrasesByCategory(Context context,int categoryId, int page, int limit) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> options = new SparseArray<>();
            whereClause.put("category_id",""+categoryId);
            options.put(4,(page * limit) + ","+limit);
            // Operator list "=,<>" goes with category_id and the one language column. The other
            // branch uses "=,<>,<>" because it filters three columns.
            if(categoryId == 30){
                String column = MyApplication.getInstance().getSelectedLanguage() == 0 ? "english" : "vietnamese";
                whereClause.put(column,"''");
                options.put(5,"=,<>");
                options.put(3,"created_time DESC");
            }else{
                whereClause.put("english","''");
                whereClause.put("vietnamese","''");
                options.put(5,"=,<>,<>");
                int language = MyApplication.getInstance().getSelectedLanguage();
                String orderColumn = language == 0 ? "english" : "vietnamese";
                options.put(3,orderColumn + " ASC");
            }

            result = phraseDao.findWhere(whereClause,options);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns random phrases, with any phrase whose id is in excludingResults left out. A
     * categoryId of -1 means every category except 30. Because the order is RANDOM(), each call
     * draws a new order, and the page offset applies to that fresh order.
     */
    public static ArrayList<Phrase> getRandomPhrasesExcluding(Context context, int categoryId, int page, int limit, ArrayList<Phrase> excludingResults) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            // Builds a parenthesised id list for NOT IN. For phrases with ids 12, 15 and 20 it
            // becomes "(12,15,20)". A null or empty list leaves the string empty, and then no _id
            // condition is added.
            String idsExpression = "";
            if(excludingResults != null){
                int size = excludingResults.size();
                for(int i = 0;i < size;i++){
                    Phrase phrase = excludingResults.get(i);
                    if(i == 0){
                        idsExpression = "(" + phrase.phraseId;
                    }else{
                        idsExpression += ("," + phrase.phraseId);
                    }
                }
                // The closing parenthesis is added only when at least one id was written, so an
                // empty list never produces a lone ")".
                if(idsExpression.length() > 0){
                    idsExpression += ")";
                }
            }
            Map<String, String> whereClause;
            SparseArray<String> options = new SparseArray<>();
            if(categoryId == -1){
                whereClause = new HashMap<String, String>();
                whereClause.put("category_id","30");
                whereClause.put("english","''");
                whereClause.put("vietnamese","''");
                // Operator text for the three base conditions (category_id, english, vietnamese).
                // It is replaced just below by a four-entry list when the NOT IN condition is
                // added.
                options.put(5,"!=,<>,<>");
                if(idsExpression.length() > 0){
                    whereClause.put("_id",""+idsExpression);
                    options.put(5,"!=,<>,<>,NOT IN");
                }
            }else{
                whereClause = new HashMap<String, String>();
                whereClause.put("category_id",""+categoryId);
                whereClause.put("english","''");
                whereClause.put("vietnamese","''");
                options.put(5,"=,<>,<>");
                if(idsExpression.length() > 0){
                    whereClause.put("_id",""+idsExpression);
                    options.put(5,"=,<>,<>,NOT IN");
                }
            }
            options.put(4,(page * limit) + ","+limit);
            // RANDOM() is passed under key 3 in place of a column ordering, so the rows come back
            // shuffled.
            options.put(3,"RANDOM()");
            result = phraseDao.findWhere(whereClause,options);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one page of phrases whose favorite flag is 1, most recently marked first. The order
     * depends on favorite_time, which setFavorite writes.
     */
    public static ArrayList<Phrase> getFavoritePhrases(Context context, int page, int limit) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> options = new SparseArray<>();
            whereClause.put("favorite","1");
            options.put(5,"=");
            options.put(4,(page * limit) + ","+limit);
            options.put(3,"favorite_time DESC");
            result = phraseDao.findWhere(whereClause,options);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one page of phrases whose history flag is 1, most recently viewed first. The order
     * depends on history_time, which setHistory writes.
     */
    public static ArrayList<Phrase> getHistoryPhrases(Context context, int page, int limit) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String, String> whereClause = new HashMap<String, String>();
            SparseArray<String> options = new SparseArray<>();
            whereClause.put("history","1");
            options.put(5,"=");
            options.put(4,(page * limit) + ","+limit);
            options.put(3,"history_time DESC");
            result = phraseDao.findWhere(whereClause,options);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks up to limit random phrases that have a Vietnamese translation and are not yet
     * referenced by any learningdata row. Because of this exclusion, generateDailyLearning never
     * adds the same phrase to learningdata twice.
     */
    public static ArrayList<Phrase> getRandomPhrases(Context context, int limit) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            // "limit 0,n" means no offset and at most n rows. A limit of 0 returns nothing.
            String query = "select * from phrase where _id NOT IN (SELECT phraseId FROM learningdata) and vietnamese <> '' ORDER BY RANDOM() limit 0,"+limit;
            result = phraseDao.findByRawQuery(query);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Searches the selected language's column for the query as a substring and sorts by that same
     * column. For Vietnamese it searches unsign_vietnamese, not vietnamese. The selected language
     * comes in as a parameter here rather than from MyApplication.
     */
    public static ArrayList<Phrase> searchPhrases(Context context, int selectedLanguage,int page, int limit, String query) {
        ArrayList<Phrase> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            SparseArray<String> options = new SparseArray<>();
            options.put(4,(page * limit) + ","+limit);
            String orderColumn;
            if(selectedLanguage == 0){
                orderColumn = "english";
                options.put(3,"english ASC");
            }else{
                orderColumn = "unsign_vietnamese";
                options.put(3,"unsign_vietnamese ASC");
            }
            Map<String, String> whereClause = new HashMap<String, String>();
            // Wraps the query in % wildcards before quoting, so "hallo" becomes '%hallo%'. Any %
            // or _ the user types also acts as a wildcard.
            whereClause.put(orderColumn,quoteLiteral("%"+query+"%"));
            options.put(5,"like");

            result = phraseDao.findWhere(whereClause,options);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the item's createdTime to the current local time as "yyyy-MM-dd HH:mm:ss" before
     * inserting, so the new phrase sorts first in the created_time DESC listing of category 30. It
     * returns what PhraseDao.insert returns, or -1 if an exception is caught. The caller's Phrase
     * object is changed.
     */
    public static long insertPhrase(Context context, Phrase item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            item.createdTime = dateFormat.format(now);

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            result = phraseDao.insert(item);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the edited fields of one phrase, matched by _id. Only the selected language's
     * translation columns are written, together with german, note and a fresh created_time. With
     * Vietnamese selected, the unaccented copy is written as well, so searchPhrases still finds
     * the new text.
     */
    public static long updatePhrase(Context context, Phrase item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            // created_time is refreshed on every edit, so an edited phrase moves to the top of the
            // created_time DESC listing just as a new one does.
            item.createdTime = dateFormat.format(now);

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            if(MyApplication.getInstance().getSelectedLanguage() == 0){
                values.put("english",item.english);
            }else {
                values.put("vietnamese",item.vietnamese);
                values.put("unsign_vietnamese",item.unsignVietnamese);
            }
            values.put("german",item.german);
            values.put("note",item.note);
            values.put("created_time",""+item.createdTime);
            result = phraseDao.update(values,"_id = "+item.phraseId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes only the note column of the phrase with this id. The other columns and the
     * timestamps stay as they are.
     */
    public static long updatePhraseNote(Context context, Phrase item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("note",item.note);
            result = phraseDao.update(values,"_id = "+item.phraseId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saves new German text and sets isEditPhrase to 1 for this phrase. The flag is written as the
     * integer 1.
     */
    public static long markPhraseEdited(Context context, Phrase item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("german",item.german);
            values.put("isEditPhrase",Integer.valueOf(1));
            result = phraseDao.update(values,"_id = "+item.phraseId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes only isListen for the learning row with this learningId. The returned value is
     * whatever LearningDataDao.update gives back, or -1 if an exception is caught.
     */
    public static long updateLearningListened(Context context, LearningData item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            ContentValues values = new ContentValues();
            values.put("isListen",Integer.valueOf(item.isListen));
            result = learningDataDao.update(values,"learningId = "+item.learningId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as updateLearningListened, but for the isWrite flag.
     */
    public static long updateLearningWritten(Context context, LearningData item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            ContentValues values = new ContentValues();
            values.put("isWrite",Integer.valueOf(item.isWrite));
            result = learningDataDao.update(values,"learningId = "+item.learningId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports whether learningdata has any row at all. It loads every row through findAll just to
     * test the count.
     */
    public static boolean hasLearningData(Context context){
        boolean result = false;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try{
             /* Initialize our custom SQLiteOpenHelper */
            helper = new ImageDbHelper(context,null);
            /* Requests a writtable database */
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            ArrayList<LearningData> learningRows = learningDataDao.findAll();
            result = learningRows.size() > 0;
            db.close();
            helper.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks for learning rows dated exactly this day. LIKE is used without wildcards, so the
     * string must equal the stored created_learning_time apart from ASCII case. It works because
     * insertLearning stores "yyyy-MM-dd" and generateDailyLearning queries with that same format.
     */
    public static boolean hasLearningOnDate(Context context,String date){
        boolean result = false;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try{
             /* Initialize our custom SQLiteOpenHelper */
            helper = new ImageDbHelper(context,null);
            /* Requests a writtable database */
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            String query = "select * from learningdata where created_learning_time like '"+date+"'";
            ArrayList<LearningData> learningRows = learningDataDao.findByRawQuery(query);
            result = learningRows.size() > 0;
            db.close();
            helper.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds an unsaved learning row for a phrase with both progress flags at 0. No learningId or
     * date is set here; insertLearning fills in the date.
     */
    public static LearningData createLearningData(Phrase item){
        LearningData data = new LearningData();
        data.phraseId = item.phraseId;
        data.isListen = 0;
        data.isWrite = 0;
        return data;
    }

    /**
     * Fills learningdata once per day. If rows already exist but none carry today's date, up to
     * limit new phrases are added for today. On the very first run, one batch is dated today and a
     * second batch is dated by TranslateUtils.getYesterday(). Since getRandomPhrases skips phrases
     * already in learningdata, the second batch cannot repeat the first. Each insert opens its own
     * connection, and an exception stops the loop, leaving the rows written so far.
     */
    public static void generateDailyLearning(Context context, int limit){
        try{
            // The two checks run in this order so that a second call on the same day adds nothing
            // new.
            if(hasLearningData(context)){
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date today = new Date();
                boolean exists = hasLearningOnDate(context,dateFormat.format(today));
                if(!exists){
                    //created new learning phrases
                    //get random phrases
                    ArrayList<Phrase> learningNewData = DatabaseManager.getRandomPhrases(context,limit);
                    int size = learningNewData.size();
                    for(int i = 0;i <size;i++){
                        Phrase newItem = learningNewData.get(i);
                        LearningData learningData = DatabaseManager.createLearningData(newItem);
                        DatabaseManager.insertLearning(context,learningData,false);
                        //wil learning new phrase today
                    }
                }
            }else{
                //created new learning phrases
                //get random phrases
                ArrayList<Phrase> learningNewData = DatabaseManager.getRandomPhrases(context,limit);
                int size = learningNewData.size();
                for(int i = 0;i <size;i++){
                    Phrase newItem = learningNewData.get(i);
                    LearningData learningData = DatabaseManager.createLearningData(newItem);
                    DatabaseManager.insertLearning(context,learningData,false);
                    //wil learning new phrase today
                }

                //get random phrases
                ArrayList<Phrase> learningYesterdayData = DatabaseManager.getRandomPhrases(context,limit);
                int size2 = learningYesterdayData.size();
                for(int i = 0;i <size2;i++){
                    Phrase newItem = learningYesterdayData.get(i);
                    LearningData learningData = DatabaseManager.createLearningData(newItem);
                    DatabaseManager.insertLearning(context,learningData,true);
                    //wil learning old phrase today
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of learning rows joined with their phrases, newest learning date first. The
     * same page*limit offset rule applies as in the phrase queries. Rows are read with
     * queryRecords because the result holds columns from both tables.
     */
    public static ArrayList<LearningData> getLearningHistory(Context context, int page, int limit) {
        ArrayList<LearningData> result = new ArrayList<>();
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            String query = "select * from learningdata learning, phrase phrase where learning.phraseId = phrase._id order by learning.created_learning_time desc limit "+(page * limit) + ","+limit;
            result = learningDataDao.queryRecords(query);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stamps the row with a "yyyy-MM-dd" date before inserting it. The date is today, or the date
     * from TranslateUtils.getYesterday() when useYesterday is true. Dropping the time part is what
     * lets hasLearningOnDate match whole days. The caller's LearningData is changed, and -1 is
     * returned if an exception is caught.
     */
    public static long insertLearning(Context context, LearningData item,boolean useYesterday) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            Date dateToLearn = useYesterday ? com.zalretro.book.giaotieptiengduc.utils.TranslateUtils.getYesterday() : new Date();
            item.createdLearningTime = dateFormat.format(dateToLearn);

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            LearningDataDao learningDataDao = new LearningDataDao(context,db);
            result = learningDataDao.insert(item);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sets the favorite flag to the given value (stored as text, such as "1") and favorite_time to
     * the current time. The timestamp is updated even when unmarking. getFavoritePhrases lists
     * only rows with favorite = 1, in favorite_time order.
     */
    public static long setFavorite(Context context, Phrase item, int favorite) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            String nowStr = dateFormat.format(now);

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("favorite",""+favorite);
            values.put("favorite_time",""+nowStr);
            result = phraseDao.update(values,"_id = "+item.phraseId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes a null where clause, so favorite is set to 0 on every phrase row. favorite_time is
     * left unchanged. The result comes from PhraseDao.update.
     */
    public static long clearFavorites(Context context) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("favorite","0");
            result = phraseDao.update(values,null,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the history flag and history_time for one phrase. getHistoryPhrases sorts by this
     * timestamp, so the phrase most recently marked comes first.
     */
    public static long setHistory(Context context, Phrase item, int history) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            String nowStr = dateFormat.format(now);

            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("history",""+history);
            values.put("history_time",""+nowStr);
            result = phraseDao.update(values,"_id = "+item.phraseId,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resets history to 0 on every phrase row, since no where clause is given. history_time stays
     * in place.
     */
    public static long clearHistory(Context context) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            ContentValues values = new ContentValues();
            values.put("history","0");
            result = phraseDao.update(values,null,null);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the phrase row matched by _id through PhraseDao.delete and returns its result, or -1
     * if an exception is caught. Any learningdata rows that refer to this phraseId are not touched
     * here.
     */
    public static long deletePhrase(Context context, Phrase item) {
        long result = -1;
        ImageDbHelper helper = null;
        SQLiteDatabase db = null;
        try {
            // Initialize our custom SQLiteOpenHelper
            helper = new ImageDbHelper(context, null);
            // Requests a writtable database
            db = helper.getWritableDatabase();
            PhraseDao phraseDao = new PhraseDao(context,db);
            Map<String,String> whereClause = new HashMap<>();
            whereClause.put("_id",""+item.phraseId);
            result = phraseDao.delete(whereClause);
            db.close();
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
