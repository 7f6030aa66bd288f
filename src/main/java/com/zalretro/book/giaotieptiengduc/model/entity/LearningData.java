/*
 * Maps rows of the learningdata table onto fields through Column annotations; the learningId
 * column is marked ignored, and phrase carries no Column annotation at all.
 */
package com.zalretro.book.giaotieptiengduc.model.entity;

import app.db.annotation.Column;
import app.db.annotation.Table;
import app.db.model.BaseModel;

@Table(name = "learningdata")
public class LearningData extends BaseModel {

    private static final long serialVersionUID = 1L;

    @Column(columnName = "learningId", type = "INTEGER", ignored = true)
    public int learningId;

    @Column(columnName = "phraseId", type = "INTEGER")
    public int phraseId;

    @Column(columnName = "isListen", type = "INTEGER")
    public int isListen;

    @Column(columnName = "isWrite", type = "INTEGER")
    public int isWrite;

    /**
     * Declared as TEXT, so the time is held as a string rather than a number.
     */
    @Column(columnName = "created_learning_time", type = "TEXT")
    public String createdLearningTime;

    public Phrase phrase; // Related phrase.
}
