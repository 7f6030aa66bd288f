/*
 * Binds the generic SqliteDao to Category, handing the context and open database straight to the
 * base constructor.
 */
package com.zalretro.book.giaotieptiengduc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.SqliteDao;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;

public class CategoryDao extends SqliteDao<Category> {
    public CategoryDao(Context context, SQLiteDatabase db) {
        super(context, db);
    }
}
