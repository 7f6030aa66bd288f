/*
 * Maps model objects to and from rows of one table by reflection, and leaves the real database
 * calls to subclasses through abstract queryFull, rawQuery, insert and delete. The constructor
 * resolves the entity class from the subclass's generic parent and the table name from that
 * class's @Table. Inserts gather annotated public fields into ContentValues. Reads first obtain a
 * cursor from a condition map plus extras, from a full scan or from raw SQL. readAll then builds
 * one entity per row and fills its fields. A separate path reads joined learning and phrase rows
 * into LearningData objects.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import app.db.annotation.Column;
import app.db.annotation.Table;
import app.db.model.BaseModel;

import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The lint suppression covers the locale-less toUpperCase() in containsIgnoreCase.
 */
@SuppressLint("DefaultLocale")
public abstract class BaseDao<T extends BaseModel> {

    private Context context;
    private String tableName;
    private Class<T> entityClass;
    /**
     * Used by buildWhereClause when no operator is given, so each key is compared with "=".
     */
    String defaultOperator = "=";

    public static final Marker EMPTY_MARKER = new Marker() {

    };

    @SuppressWarnings("unchecked")
    public BaseDao(Context context){
        this.context = context;
        // getGenericSuperclass returns the immediate parent only, so the runtime class must
        // directly extend a parameterized DAO. For example, class PhraseDao extends
        // SqliteDao<Phrase> yields Phrase. A raw subclass, or a subclass of PhraseDao, gets a
        // plain Class here and the cast throws.
        entityClass = (Class<T>)((ParameterizedType)(this.getClass().getGenericSuperclass())).getActualTypeArguments()[0];
        // Table is not @Inherited, so the entity class itself must carry @Table; otherwise
        // getAnnotation returns null and this line throws.
        tableName = entityClass.getAnnotation(Table.class).name();
    }


    public String getTableName(){
        return tableName;
    }

    public int delete(Map<String, String> whereClause) {
        return delete(whereClause, null);
    }

    /**
     * A null or empty map gives a null WHERE, which in SqliteDao deletes every row.
     */
    public int delete(Map<String, String> whereClause, String whereOperation) {
        String where = buildWhereClause (whereClause, whereOperation);
        // Values are already written into the where string, so no bind arguments are passed.
        return delete(where, null);
    }

    public long insert(T model) throws Exception{

        // getFields returns public fields only, inherited ones included, so private annotated
        // fields are never saved.
        Field[] fields = model.getClass().getFields();

        ContentValues newValues = new ContentValues();

        for(int i = 0; i < fields.length; i++){
            Column column = fields[i].getAnnotation(Column.class);
            // Ignored columns are skipped only on insert; readAll still reads every annotated
            // field.
            if(column != null && isIncluded(column)) {
                writeField(column,fields[i],model,newValues);
            }
        }
        // With a null nullColumnHack, a model with no saved columns yields an empty insert, which
        // SQLiteDatabase rejects with -1.
        return insert(null,newValues);
    }

    private boolean isIncluded(Column column){
        return !column.ignored();
    }

    /**
     * The first keyword contained in the type wins, tested in the order TEXT, BOOLEAN, INTEGER,
     * FLOAT, LONG, DOUBLE, BLOB. For example, "integer primary key" takes the INTEGER branch. A
     * type matching none of them writes nothing for the field.
     */
    private void writeField(Column column, Field field, T model,ContentValues values) throws Exception{
        if(containsIgnoreCase(column.type(),"TEXT")){
            // The field must hold a String, or the cast throws.
            values.put(column.columnName(),(String)field.get(model));
        }else if(containsIgnoreCase(column.type(),"BOOLEAN")){
            // Stored as the text "true" or "false", which readValue turns back with
            // Boolean.parseBoolean.
            values.put(column.columnName(),String.valueOf(field.get(model)));
        }else if(containsIgnoreCase(column.type(),"INTEGER")){
            // getInt needs a primitive field of int or narrower type; a wrapper field such as
            // Integer makes it throw.
            values.put(column.columnName(),Integer.valueOf(field.getInt(model)));
        }else if(containsIgnoreCase(column.type(),"FLOAT")){
            values.put(column.columnName(),Float.valueOf(field.getFloat(model)));
        }else if(containsIgnoreCase(column.type(),"LONG")){
            values.put(column.columnName(),Long.valueOf(field.getLong(model)));
        }else if(containsIgnoreCase(column.type(),"DOUBLE")){
            values.put(column.columnName(),Double.valueOf(field.getDouble(model)));
        }else if(containsIgnoreCase(column.type(),"BLOB")){
            values.put(column.columnName(),(byte[])field.get(model));
        }
    }

    public ArrayList<T> readAll(Cursor cursor) throws Exception {
        ArrayList<T> models = new ArrayList<T>();

        // The count check keeps the do-while from reading a first row that does not exist.
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                // newInstance needs a public no-argument constructor on the entity.
                T model = entityClass.newInstance();

                Field[] fields = model.getClass().getFields();
                for(int i = 0; i < fields.length; i++){
                    Column column = fields[i].getAnnotation(Column.class);
                    if(column != null){
                        fields[i].setAccessible(true);
                        fields[i].set(model,readValue(column,cursor));
                    }
                }
                models.add(model);
            }while(cursor.moveToNext());
        }
        // The cursor is closed before returning, including when it was empty, so callers must not
        // reuse it.
        cursor.close();
        return models;
    }

    /**
     * Builds the condition text by inlining the values as given, so string values must carry their
     * own quotes. For example, {german="'Hallo'", favorite="1"} with "=" gives "german = 'Hallo'
     * and favorite = 1 ", in the map's key order. The leading "and " of the first condition is cut
     * off at the end.
     */
    protected String buildWhereClause (Map<String, String> whereClause, String whereOperation)
    {
        if (whereOperation == null) whereOperation = defaultOperator;
        if (whereClause == null || whereClause.isEmpty()) return null;

        // Leaves no operator at all, so each key and value are joined by spaces only and the key
        // or value must supply the comparison.
        if ("without_operation".equals(whereOperation))
            whereOperation = "";

        Set<String> keys = whereClause.keySet();
        String[] keyArray = keys.toArray(new String[] {});
        String where = "";
        // A comma list pairs the i-th operator with the i-th key in keySet order. For example,
        // "=,>" with two keys gives "k1 = v1 and k2 > v2". If the counts differ, the whole string
        // is used for every key.
        String[] operators = whereOperation.split(",");
        if (operators.length == keyArray.length)
        {
            for (int i = 0, len = keyArray.length; i < len; i++)
            {
                String key = keyArray[i];
                String value = whereClause.get(key);
                where += "and " + key + " " + operators[i] + " " + value  + " ";
            }
        }
        else
        {
            for (String key : keys)
            {
                String value = whereClause.get(key);
                where += "and " + key + " " + whereOperation + " " + value + " ";
            }
        }

        where = where.substring("and ".length(), where.length());
        return where;
    }

    /**
     * Passing all-null arguments selects every column of every row in the table.
     */
    public ArrayList<T> findAll() throws Exception{
        return readAll(query(null, null, null, null, null, null));
    }

    /**
     * A null map gives no WHERE clause, so every row matches unless the extras limit the result.
     */
    public ArrayList<T> findWhere(Map<String, String> whereClause, SparseArray<String> queryExtras) throws Exception {
        return readAll(buildCursor (whereClause, queryExtras));
    }

    /**
     * The SQL may read any table, but its result must have a column for each annotated field; a
     * missing name gives index -1 and the read fails.
     */
    public ArrayList<T> findByRawQuery(String query) throws Exception{
        return readAll(queryRaw(query));
    }




    /**
     * Expects a joined result carrying learning columns and phrase columns together. Learning's
     * phraseId and the phrase's _id are read separately.
     */
    private ArrayList<LearningData> readRows(Cursor cursor) throws Exception {
        ArrayList<LearningData> rows = new ArrayList<>();

        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                LearningData row = new LearningData();

                row.learningId = (cursor.getInt(cursor.getColumnIndex("learningId")));
                row.phraseId = (cursor.getInt(cursor.getColumnIndex("phraseId")));

                row.isListen = (cursor.getInt(cursor.getColumnIndex("isListen")));
                row.isWrite = (cursor.getInt(cursor.getColumnIndex("isWrite")));
                row.createdLearningTime = (cursor.getString(cursor.getColumnIndex("created_learning_time")));

                Phrase phrase = new Phrase();
                phrase.phraseId = (cursor.getInt(cursor.getColumnIndex("_id")));
                phrase.german = (cursor.getString(cursor.getColumnIndex("german")));
                phrase.vietnamese = (cursor.getString(cursor.getColumnIndex("vietnamese")));
                phrase.english = (cursor.getString(cursor.getColumnIndex("english")));

                phrase.voice = (cursor.getString(cursor.getColumnIndex("voice")));

                phrase.favorite = (cursor.getInt(cursor.getColumnIndex("favorite")));
                phrase.history = (cursor.getInt(cursor.getColumnIndex("history")));
                phrase.note = (cursor.getString(cursor.getColumnIndex("note")));

                row.phrase = phrase;

                rows.add(row);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return rows;
    }

    /**
     * The query must select every column that readRows reads, or the lookup of that column fails.
     */
    public ArrayList<LearningData> queryRecords(String query) throws Exception {
        return readRows(queryRaw(query));
    }

    public Cursor buildCursor (Map<String, String> whereClause, SparseArray<String> queryExtras) throws Exception {
        String groupBy = null,
                having = null,
                orderBy = null,
                limit = null,
                whereOperation = null;

        boolean distinct = false;

        // A missing key yields null, which drops that clause. For a missing key 0,
        // parseBoolean(null) is false, so the query is not distinct.
        if (queryExtras != null) {
            // extras by key: 0 distinct, 1 group by, 2 having, 3 order by, 4 limit, 5 where operators
            orderBy = queryExtras.get(3);
            limit = queryExtras.get(4);
            groupBy = queryExtras.get(1);
            having = queryExtras.get(2);
            whereOperation = queryExtras.get(5);
            // Only "true", in any case, turns DISTINCT on.
            distinct = Boolean.parseBoolean(queryExtras.get(0));
        }

        String where = null;
        if (whereClause != null) {
            where = buildWhereClause (whereClause, whereOperation);
        }

        Log.i("Sample2absDAO", "selection: "+ where);

        // Null columns select all columns; null selectionArgs works because the values are already
        // inlined.
        return queryFull(distinct, null, where, null,
                groupBy, having, orderBy, limit);
    }

    public Cursor queryRaw(String query) throws Exception {
        return rawQuery(query);
    }

    /**
     * Uses the same keyword order as writeField, so a value written under one type is read back
     * under that same type. A type that matches no keyword returns null.
     */
    private Object readValue(Column column, Cursor cursor) {
        if(containsIgnoreCase(column.type(),"TEXT")){
            return cursor.getString(cursor.getColumnIndex(column.columnName()));
        }else if(containsIgnoreCase(column.type(),"BOOLEAN")){
            // A null or non-"true" text reads as false.
            return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(column.columnName())));
        }else if(containsIgnoreCase(column.type(),"INTEGER")){
            return cursor.getInt(cursor.getColumnIndex(column.columnName()));
        }else if(containsIgnoreCase(column.type(),"FLOAT")){
            return cursor.getFloat(cursor.getColumnIndex(column.columnName()));
        }else if(containsIgnoreCase(column.type(),"LONG")){
            // For a LONG column named rowid, in any case, it reads the column literally called
            // KEY_ROWID instead.
            if(column.columnName().equalsIgnoreCase("rowid"))
                return cursor.getLong(cursor.getColumnIndex("KEY_ROWID"));
            else
                return cursor.getLong(cursor.getColumnIndex(column.columnName()));
        }else if(containsIgnoreCase(column.type(),"DOUBLE")){
            return cursor.getDouble(cursor.getColumnIndex(column.columnName()));
        }else if(containsIgnoreCase(column.type(),"BLOB")){
            return cursor.getBlob(cursor.getColumnIndex(column.columnName()));
        }else{
            return null;
        }
    }

    /**
     * Only text is upper-cased, so keyword must already be upper case, e.g. "integer not null"
     * contains "INTEGER".
     */
    private boolean containsIgnoreCase(String text,String keyword){
        return text.toUpperCase().contains(keyword);
    }

    /**
     * Takes the same arguments as SQLiteDatabase.query with distinct and limit; implementations
     * supply the table name.
     */
    public abstract Cursor queryFull(boolean distinct, String[] columns, String selection,
                                     String[] selectionArgs, String groupBy, String having, String orderBy, String limit);


    /**
     * Final: fixes distinct to false and sets no limit, so every caller without extras gets plain,
     * unbounded results.
     */
    public final Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy,
                              String having, String orderBy) {
        return queryFull(false, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public abstract Cursor rawQuery(String query);

    public abstract long insert(String nullColumnHack, ContentValues initialValues);

    public abstract int delete(String where, String[] whereArgs);


    private interface Marker {

    }

}
