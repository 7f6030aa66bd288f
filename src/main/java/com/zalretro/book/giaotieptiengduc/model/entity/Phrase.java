/*
 * Maps rows of the phrase table onto annotated fields; phraseId reads the _id column, while
 * studyState, studyCount and priority have no Column annotation and all start at 0 on a new
 * instance.
 */
package com.zalretro.book.giaotieptiengduc.model.entity;

import app.db.annotation.Column;
import app.db.annotation.Table;
import app.db.model.BaseModel;

@Table(name = "phrase")
public class Phrase extends BaseModel {

    private static final long serialVersionUID = 1L;

    @Column(columnName = "_id", type = "INTEGER")
    public int phraseId;                // Phrase id.

    /**
     * DictionaryPopup puts AESCrypt-encrypted text in this field on the phrases it hands to its
     * listener.
     */
    @Column(columnName = "german", type = "TEXT")
    public String german;                 // Translate in German.

    @Column(columnName = "vietnamese", type = "TEXT")
    public String vietnamese;                 // Translate in Vietnamese.

    /**
     * DictionaryPopup fills this with a copy of vietnamese on the phrases it builds.
     */
    @Column(columnName = "english", type = "TEXT")
    public String english;                 // Translate in English.

    @Column(columnName = "voice", type = "TEXT")
    public String voice;                 // Voice.

    @Column(columnName = "category_id", type = "INTEGER")
    public int categoryId;                // Category id.

    @Column(columnName = "unsign_vietnamese", type = "TEXT")
    public String unsignVietnamese;         // Non-sign vietnamese.

    @Column(columnName = "favorite", type = "INTEGER")
    public int favorite;               // Favorite flag.

    @Column(columnName = "favorite_time", type = "TEXT")
    public String favoriteTime;         // Added favorite time.

    @Column(columnName = "history", type = "INTEGER")
    public int history;               // History flag.

    @Column(columnName = "history_time", type = "TEXT")
    public String historyTime;           // History time.

    @Column(columnName = "note", type = "TEXT")
    public String note;                // Note.

    @Column(columnName = "created_time", type = "TEXT")
    public String createdTime;         // Created time for data.

    public int studyState = 0;

    public int studyCount = 0;

    /**
     * Unlike studyState and studyCount it has no explicit initializer, so it relies on Java's
     * default of 0.
     */
    public int priority;
}
