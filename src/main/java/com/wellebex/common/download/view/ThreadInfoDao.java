/*
 * Maps ThreadInfo objects to THREAD_INFO rows for greenDAO. AbstractDao calls bindValues when
 * writing, readKey and readEntity when loading from a cursor, and updateKeyAfterInsert after an
 * insert. Property ordinals, the column order in createTable and the bind indexes must agree:
 * ordinal n is read at cursor offset + n and bound at index n + 1.
 */
package com.wellebex.common.download.view;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "THREAD_INFO".
 */
public class ThreadInfoDao extends AbstractDao<ThreadInfo, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "THREAD_INFO";

    /**
     * Properties of entity ThreadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * true marks the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FileLength = new Property(1, int.class, "fileLength", false, "FILE_LENGTH");
        public final static Property FinishedLength = new Property(2, int.class, "finishedLength", false, "FINISHED_LENGTH");
    }

    public ThreadInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated call harmless; without it, a second call fails because
        // the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT never reuses the ids of deleted rows, and the two length columns reject
        // null.
        db.execSQL("CREATE TABLE " + constraint + "\"THREAD_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILE_LENGTH\" INTEGER NOT NULL ," + // 1: fileLength
                "\"FINISHED_LENGTH\" INTEGER NOT NULL );"); // 2: finishedLength
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"THREAD_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ThreadInfo entity) {
        // Statements are reused, so clearing first stops a null id from keeping the previous row's
        // bound id.
        stmt.clearBindings();
        Long id = entity.getId();
        // An id left unbound stays NULL, so SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFileLength());
        stmt.bindLong(3, entity.getFinishedLength());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ThreadInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFileLength());
        stmt.bindLong(3, entity.getFinishedLength());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start later in a joined cursor; column offset + 0
        // is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ThreadInfo readEntity(Cursor cursor, int offset) {
        // Builds a new object from the three columns in property order; a NULL _id gives a null
        // id.
        return new ThreadInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // fileLength
                cursor.getInt(offset + 2) // finishedLength
        );
    }

    @Override
    public void readEntity(Cursor cursor, ThreadInfo entity, int offset) {
        // Refreshes an existing object in place, using the same column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileLength(cursor.getInt(offset + 1));
        entity.setFinishedLength(cursor.getInt(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(ThreadInfo entity, long rowId) {
        // Writes the generated row id back, so hasKey is true afterwards; for example, the first
        // insert into a new table gives 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ThreadInfo entity) {
        // A null entity gives null rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ThreadInfo entity) {
        // No id means the entity has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets changes to a loaded entity be written back with update.
        return true;
    }
}
