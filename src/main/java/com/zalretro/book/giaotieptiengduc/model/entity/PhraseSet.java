/*
 * Groups six phrases with a score and unit id in one BaseModel; unlike the table entities, it has
 * no Table annotation.
 */
package com.zalretro.book.giaotieptiengduc.model.entity;

import app.db.model.BaseModel;

public class PhraseSet extends BaseModel {
    public Phrase greeting;
    public Phrase question;
    public Phrase answer;
    public Phrase dialogue;
    public Phrase example;
    public Phrase reply;
    public int score;
    public int unitId;
}
