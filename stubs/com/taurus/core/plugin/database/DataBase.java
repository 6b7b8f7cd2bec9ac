// Stand-in for the com.taurus framework (not available): SQL over JDBC (MariaDB driver), settings db.url,
// db.user, db.password. One connection per call. Rows come back as TObjects keyed by column label: whole
// numbers as Integer (INT and smaller) or Long (BIGINT, COUNT), decimals as Double, SQL NULL as null, the rest
// as strings.
package com.taurus.core.plugin.database;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Config;
import com.taurus.core.util.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataBase {
    private static final Logger log = Logger.getLogger(DataBase.class);
    private static final DataBase INSTANCE = new DataBase();

    private DataBase() {
    }

    public static DataBase use() {
        return INSTANCE;
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(Config.get("db.url"), Config.get("db.user"), Config.get("db.password"));
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    public ITArray executeQueryByTArray(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                ITArray rows = TArray.newInstance();
                while (rs.next()) {
                    TObject row = new TObject();
                    for (int i = 1; i <= n; i++) {
                        put(row, md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.addTObject(row);
                }
                return rows;
            }
        }
    }

    private static void put(ITObject row, String key, Object v) {
        if (v == null) {
            row.putString(key, null);
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            row.putInt(key, ((Number) v).intValue());
        } else if (v instanceof Boolean) {
            row.putInt(key, (Boolean) v ? 1 : 0);
        } else if (v instanceof Long || v instanceof BigInteger) {
            row.putLong(key, ((Number) v).longValue());
        } else if (v instanceof Number) {
            row.putDouble(key, ((Number) v).doubleValue());
        } else if (v instanceof byte[]) {
            row.putString(key, new String((byte[]) v, StandardCharsets.UTF_8));
        } else {
            row.putString(key, v.toString());
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Runs a "{call ...}". */
    public void executeCall(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall(sql)) {
            bind(cs, params);
            cs.execute();
        }
    }

    /** INSERT of the row's fields into the table; the affected row count, or -1 on failure. */
    public int insert(String table, ITObject row) {
        List<Object> values = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String key : row.getKeys()) {
            if (values.size() > 0) {
                cols.append(',');
                marks.append(',');
            }
            cols.append('`').append(key).append('`');
            marks.append('?');
            Object v = row.get(key);
            values.add(v instanceof ITObject ? ((ITObject) v).toJson() : v instanceof ITArray ? ((ITArray) v).toJson() : v);
        }
        String sql = "INSERT INTO `" + table + "` (" + cols + ") VALUES (" + marks + ")";
        try {
            return executeUpdate(sql, values.toArray());
        } catch (SQLException e) {
            log.error("insert into " + table + " failed", e);
            return -1;
        }
    }
}
