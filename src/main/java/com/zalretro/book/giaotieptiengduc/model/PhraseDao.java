/*
 * Binds the generic SqliteDao to Phrase, handing the context and open database straight to the
 * base constructor.
 */
package com.zalretro.book.giaotieptiengduc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.SqliteDao;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

public class PhraseDao extends SqliteDao<Phrase> {

    public PhraseDao(Context context, SQLiteDatabase db) {
        super(context, db);
    }
}
