/*
 * Serializable base for entities; each subclass needs its own @Table.
 */
package app.db.model;

import app.db.annotation.Table;

import java.io.Serializable;

@Table(name = "Persistent")
public class BaseModel implements Serializable{

    private static final long serialVersionUID = 1L;
}
