/*
 * Maps rows of the category table onto fields through Column annotations; categoryId reads the _id
 * column, and each declared SQL type matches its Java field type.
 */
package com.zalretro.book.giaotieptiengduc.model.entity;

import app.db.annotation.Column;
import app.db.annotation.Table;
import app.db.model.BaseModel;

@Table(name = "category")
public class Category extends BaseModel {

    private static final long serialVersionUID = 1L;

    @Column(columnName = "_id", type = "INTEGER")
    public int categoryId;

    @Column(columnName = "vietnamese", type = "TEXT")
    public String vietnamese;

    @Column(columnName = "english", type = "TEXT")
    public String english;

    @Column(columnName = "icon", type = "TEXT")
    public String icon;
}
