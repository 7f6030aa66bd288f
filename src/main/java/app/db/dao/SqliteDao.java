/*
 * Implements BaseDao's database hooks on a given SQLiteDatabase. Each call is scoped to the table
 * named by the entity's @Table, and the class adds an update method. It stays abstract, so a
 * concrete subclass must name its entity, e.g. extends SqliteDao<Phrase>.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.model.BaseModel;

public abstract class SqliteDao<T extends BaseModel> extends BaseDao<T>{

    /**
     * Supplied by the caller and never opened or closed here.
     */
    private SQLiteDatabase database;

    public SqliteDao(Context context,SQLiteDatabase database) {
        super(context);
        this.database = database;
    }

    @Override
    public Cursor queryFull(boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        return database.query(distinct,getTableName(),columns,selection,selectionArgs,groupBy,having,orderBy,limit);
    }

    @Override
    public Cursor rawQuery(String query){
        // Bind arguments are always null, so the SQL must not contain ? placeholders.
        return database.rawQuery(query, null);
    }

    @Override
    public long insert(String nullColumnHack, ContentValues initialValues){
        return database.insert(getTableName(),nullColumnHack,initialValues);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(ContentValues args, String where, String[] whereArgs){
        return database.update(getTableName(),args,where,whereArgs);
    }

    @Override
    public int delete(String where, String[] whereArgs){
        return database.delete(getTableName(),where,whereArgs);
    }
}
