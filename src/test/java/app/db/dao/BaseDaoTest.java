/*
 * Tests PhraseDao's WHERE-clause builder and its query extras. The first test builds clauses
 * without any database. The second initialises the bundled database through DatabaseManager, opens
 * it with ImageDbHelper, and checks that extras keyed 3 and 4 order and page the rows of category
 * 8.
 */
package app.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.data.ImageDbHelper;
import com.zalretro.book.giaotieptiengduc.model.PhraseDao;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** BaseDao's WHERE building and its paging extras. */
@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {

    @Test
    public void whereClausePairsOperatorsWithKeysOrUsesOneForAll() throws Exception {
        PhraseDao dao = new PhraseDao(RuntimeEnvironment.getApplication(), null);
        HashMap<String, String> where = new HashMap<>();
        where.put("category_id", "2");
        where.put("english", "''");
        // Comma-separated operators pair with the keys in order. The expected strings fix
        // category_id before english and end with a space.
        assertEquals("category_id = 2 and english <> '' ", dao.buildWhereClause(where, "=,<>"));
        assertEquals("category_id <> 2 and english <> '' ", dao.buildWhereClause(where, "<>"));
        assertEquals("category_id = 2 and english = '' ", dao.buildWhereClause(where, null));
        // "without_operation" places no operator between key and value, leaving two spaces.
        assertEquals("category_id  2 and english  '' ", dao.buildWhereClause(where, "without_operation"));
        // Both a null map and an empty map give a null clause, not an empty string.
        assertNull(dao.buildWhereClause(null, "="));
        assertNull(dao.buildWhereClause(new HashMap<String, String>(), "="));
    }

    @Test
    public void extrasOrderAndLimitTheRows() throws Exception {
        DatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
        ImageDbHelper helper = new ImageDbHelper(RuntimeEnvironment.getApplication(), null);
        SQLiteDatabase db = helper.getWritableDatabase();
        PhraseDao dao = new PhraseDao(RuntimeEnvironment.getApplication(), db);
        HashMap<String, String> where = new HashMap<>();
        where.put("category_id", "8");
        SparseArray<String> extras = new SparseArray<>();
        extras.put(3, "english DESC");
        extras.put(4, "1,2");
        ArrayList<Phrase> rows = dao.findWhere(where, extras);
        assertEquals(2, rows.size());
        assertEquals("I am lost.", rows.get(0).english);
        assertEquals("Help!", rows.get(1).english);
        db.close();
        helper.close();
    }
}
