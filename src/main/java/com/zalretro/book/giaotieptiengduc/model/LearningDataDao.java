/*
 * Binds the generic SqliteDao to LearningData, handing the context and open database straight to
 * the base constructor with no other setup.
 */
package com.zalretro.book.giaotieptiengduc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.SqliteDao;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;

public class LearningDataDao extends SqliteDao<LearningData> {

    public LearningDataDao(Context context, SQLiteDatabase db) {
        super(context, db);
    }
}
