package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's local object database, whose served library holds native code for
 * Android devices only, which doesn't load on the JVM. It keeps each class in an SQLite table of
 * its own, one TEXT column for each String field. An object from createObject is written at
 * commitTransaction with the values set on it by then; queries see committed rows only.
 */
public class Database {

    private static Context context;
    private static Database instance;

    private final SQLiteDatabase db;
    private List<Object> pending = new ArrayList<>();

    private Database(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized void init(Context base) {
        context = base;
        instance = null;
    }

    public static synchronized Database getDefaultInstance() {
        if (instance == null) {
            instance = new Database(new SQLiteOpenHelper(context, "default.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase());
        }
        return instance;
    }

    public <T> Query<T> where(Class<T> type) {
        return new Query<>(type);
    }

    public void beginTransaction() {
        pending = new ArrayList<>();
    }

    public <T> T createObject(Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            pending.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void commitTransaction() {
        db.beginTransaction();
        try {
            for (Object object : pending) {
                ContentValues values = new ContentValues();
                for (Field field : fields(object.getClass())) {
                    values.put(field.getName(), (String) field.get(object));
                }
                db.insertOrThrow(object.getClass().getSimpleName(), null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
            pending = new ArrayList<>();
        }
    }

    private List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
                columns.append(columns.length() > 0 ? ", " : "").append(field.getName()).append(" TEXT");
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + type.getSimpleName() + " (" + columns + ")");
        return fields;
    }

    public class Query<T> {
        private final Class<T> type;
        private final List<String> conditions = new ArrayList<>();
        private final List<String> args = new ArrayList<>();

        Query(Class<T> type) {
            this.type = type;
        }

        public Query<T> equalTo(String field, String value) {
            conditions.add(field + " = ?");
            args.add(value);
            return this;
        }

        public QueryResults<T> findAll() {
            List<Field> fields = fields(type);
            List<T> rows = new ArrayList<>();
            Cursor cursor = db.query(type.getSimpleName(), null,
                    conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions),
                    args.toArray(new String[0]), null, null, "rowid");
            try {
                while (cursor.moveToNext()) {
                    T row = type.getDeclaredConstructor().newInstance();
                    for (Field field : fields) {
                        field.set(row, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
                    }
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
            return new QueryResults<>(rows);
        }

        public T findFirst() {
            QueryResults<T> results = findAll();
            return results.size() > 0 ? results.get(0) : null;
        }
    }
}
