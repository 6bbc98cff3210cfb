/*
 * Stands in for the native keyed-file library Jvkio32 (JNI DLL) in pure Java, over one text file per
 * table (format: README, section on the keyed-file stand-in). In brief: ISO-8859-1 lines; blank lines and
 * '#' lines are comments; header "@extkey <K>" and one "@field name|label|type|length|keys|flags|initial"
 * per column; every other line is a record, fields separated by '|' (escapes \| \\ \n \r \0 \# \@).
 * Records are held in memory per handle; the whole file is rewritten after each change.
 */
package com.galrotec.jvkio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Jvkio32 {

  public static String[] errorCodes = { "No error", "Record not found", "Duplicate key", "File is read-only",
      "Write error" };

  private static final Charset CS = StandardCharsets.ISO_8859_1;
  private static final char SEP = (char) 0x8A;
  private static final Map<Integer, Table> tables = new HashMap<Integer, Table>();
  private static int lastHandle = 0;
  private static int errno = 0;

  private static class Table {
    Path path;
    boolean readOnly;
    int extKey;
    List<String> header = new ArrayList<String>();
    List<String[]> fields = new ArrayList<String[]>(); // @field parts
    TreeMap<Integer, int[]> segs = new TreeMap<Integer, int[]>(); // keyNo*100+pos -> {column, upper, length}
    List<String[]> rows = new ArrayList<String[]>(); // records in primary-key order
    List<String[]> order; // records in the order of key kno
    int kno;
    int pos = -1; // -1 = before the first record
    boolean pending; // the record at pos has not been read yet
  }

  public static synchronized int pvkOpenEx(String file, String password, short flags) {
    Table t = new Table();
    t.path = Paths.get(file);
    t.readOnly = (flags & 512) != 0;
    try {
      for (String line : Files.readAllLines(t.path, CS)) {
        if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("@")) {
          if (t.rows.isEmpty()) {
            t.header.add(line);
          }
          if (line.startsWith("@extkey")) {
            t.extKey = Integer.parseInt(line.substring(7).trim());
          } else if (line.startsWith("@field")) {
            t.fields.add(pad(line.substring(6).trim().split("\\|", -1), 7));
          }
        } else {
          String[] r = pad(parse(line), (t.extKey > 0 ? 1 : 0) + t.fields.size());
          if (t.extKey > 0) {
            r[0] = padKey(r[0], t.extKey);
          }
          t.rows.add(r);
        }
      }
    } catch (IOException e) {
      return -1;
    }
    for (int c = 0; c < t.fields.size(); c++) {
      for (String seg : t.fields.get(c)[4].split(",")) {
        String[] s = seg.split("/")[0].split(":", -1);
        if (s.length > 2) {
          t.segs.put(Integer.parseInt(s[0]) * 100 + Integer.parseInt(s[1]),
              new int[] { c, s[2].contains("C") ? 1 : 0, length(t.fields.get(c)[3]) });
        }
      }
    }
    sort(t.rows, t, 0);
    order(t, 0);
    tables.put(++lastHandle, t);
    return lastHandle;
  }

  public static synchronized int pvkClose(int h) {
    tables.remove(h);
    return 0;
  }

  /** Mode 1: the pending or current record; mode 2: the pending record, else the next one. */
  public static synchronized byte[] pvkRead(int h, int bufSize, int mode) {
    Table t = tables.get(h);
    if (t.pos < 0 || mode == 2 && !t.pending) {
      t.pos++;
    }
    t.pending = false;
    if (t.pos >= t.order.size()) {
      t.pos = t.order.size();
      return new byte[0];
    }
    return record(t, t.order.get(t.pos)).getBytes(CS);
  }

  /**
   * Positions on the first record whose key kno is >= key; 0 if that key starts with it. A key equal to
   * the record's whole key positions on it, any other hit leaves the record pending.
   */
  public static synchronized int pvkSeek(int h, byte[] key, int keyLen, int kno) {
    Table t = tables.get(h);
    order(t, kno);
    String k = new String(key, 0, keyLen, CS);
    t.pos = -1;
    t.pending = false;
    if (keyLen == 0) {
      return 1;
    }
    t.pos = 0;
    t.pending = true;
    while (t.pos < t.order.size() && key(t, t.order.get(t.pos), kno).compareTo(k) < 0) {
      t.pos++;
    }
    if (t.pos == t.order.size()) {
      return 1;
    }
    String found = key(t, t.order.get(t.pos), kno);
    t.pending = !found.equals(k);
    return found.startsWith(k) ? 0 : 1;
  }

  public static synchronized int pvkWrite(int h, byte[] rec, byte[] extKey, int extKeySize) {
    Table t = tables.get(h);
    if (t.readOnly) {
      return fail(3);
    }
    String[] r = toRow(t, rec, extKey);
    String k = key(t, r, 0);
    for (int i = 0; i < t.rows.size(); i++) {
      String[] old = t.rows.get(i);
      if (key(t, old, 0).equals(k)) {
        String[] cur = current(t);
        t.rows.set(i, r);
        return save(t, cur == old ? r : cur);
      }
    }
    return fail(1);
  }

  public static synchronized int pvkInsert(int h, byte[] rec, byte[] extKey, int extKeySize) {
    Table t = tables.get(h);
    if (t.readOnly) {
      return fail(3);
    }
    String[] r = toRow(t, rec, extKey);
    int off = t.extKey > 0 ? 1 : 0;
    for (int c = 0; c < t.fields.size(); c++) {
      if (t.fields.get(c)[4].contains("+") && r[off + c].trim().isEmpty()) {
        long n = 0;
        for (String[] o : t.rows) {
          if (o[off + c].trim().matches("\\d+")) {
            n = Math.max(n, Long.parseLong(o[off + c].trim()));
          }
        }
        String v = String.valueOf(n + 1);
        while (v.length() < length(t.fields.get(c)[3])) {
          v = "0" + v;
        }
        r[off + c] = v;
      }
    }
    String k = key(t, r, 0);
    for (String[] o : t.rows) {
      if (key(t, o, 0).equals(k)) {
        return fail(2);
      }
    }
    t.rows.add(r);
    return save(t, current(t));
  }

  /** Removes the record with primary key key; a running mode-2 scan goes on with the record after it. */
  public static synchronized int pvkRemove(int h, byte[] key, int keyLen) {
    Table t = tables.get(h);
    if (t.readOnly) {
      return fail(3);
    }
    String k = new String(key, 0, keyLen, CS);
    for (String[] r : t.rows) {
      if (key(t, r, 0).equals(k)) {
        String[] cur = current(t);
        if (cur == r) {
          cur = t.pos + 1 < t.order.size() ? t.order.get(t.pos + 1) : null;
          t.pending = true;
        }
        t.rows.remove(r);
        return save(t, cur);
      }
    }
    return fail(1);
  }

  public static synchronized int pvkGetErrno() {
    return errno;
  }

  public static synchronized int pvkGetExternalKeySize(int h) {
    return tables.get(h).extKey;
  }

  public static synchronized int pvkGetMaxRecordSize(int h) {
    Table t = tables.get(h);
    int n = 0;
    for (String[] r : t.rows) {
      n = Math.max(n, record(t, r).length());
    }
    return n;
  }

  public static synchronized int pvkGetMaxKNO(int h) {
    Table t = tables.get(h);
    return t.extKey > 0 ? 1 : t.segs.isEmpty() ? 0 : t.segs.lastKey() / 100;
  }

  public static synchronized int pvkGetNumberOfRecords(int h) {
    return tables.get(h).rows.size();
  }

  /** Entry 0 is empty (the separator stays 0x8A); entry n describes column n (from 2 with an external key). */
  public static synchronized byte[] pvkDict(int h, int entryNo) {
    Table t = tables.get(h);
    int c = entryNo - (t.extKey > 0 ? 2 : 1);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    if (entryNo < 1 || c < 0 || c >= t.fields.size()) {
      return b.toByteArray();
    }
    String[] f = t.fields.get(c);
    String[] el = { "\0", f[0], f[1], f[2], f[3], "", "", "", "", "", "", f[4], "", "", f[5], f[6] };
    for (String s : el) {
      byte[] d = s.getBytes(CS);
      if (d.length > 127) {
        b.write(128 + d.length / 256);
      }
      b.write(d.length % 256);
      b.write(d, 0, d.length);
    }
    b.write(0);
    return b.toByteArray();
  }

  /** Licence registration: never accepted. */
  public static int pvkRegister(String licence, int x) {
    return -1;
  }

  private static int fail(int code) {
    errno = code;
    return -1;
  }

  /** The key kno of a record, like AbstractBroker.generateKey; kno 0 = primary key. */
  private static String key(Table t, String[] r, int kno) {
    if (t.extKey > 0) {
      return r[0];
    }
    int k = kno == 0 ? 1 : kno;
    StringBuilder b = new StringBuilder();
    Iterator<int[]> i = t.segs.subMap(k * 100, k * 100 + 100).values().iterator();
    while (i.hasNext()) {
      int[] s = i.next();
      String v = s[1] == 1 ? r[s[0]].toUpperCase() : r[s[0]];
      b.append(v);
      for (int n = v.length(); i.hasNext() && n < s[2]; n++) {
        b.append('\0');
      }
    }
    return b.toString();
  }

  /** A dictionary length as the broker reads it: "30" = 30, "5.2" = 7. */
  private static int length(String s) {
    float f = Float.valueOf(s);
    return (int) Math.round(Math.floor(f) + (f % 1) * 10);
  }

  private static void sort(List<String[]> l, Table t, int kno) {
    l.sort((a, b) -> key(t, a, kno).compareTo(key(t, b, kno)));
  }

  private static void order(Table t, int kno) {
    if (t.order == null || t.kno != kno) {
      t.kno = kno;
      t.order = new ArrayList<String[]>(t.rows);
      sort(t.order, t, kno);
    }
  }

  private static String[] current(Table t) {
    return t.pos >= 0 && t.pos < t.order.size() ? t.order.get(t.pos) : null;
  }

  /** Re-sorts after a change, keeps the position on record cur and rewrites the file. */
  private static int save(Table t, String[] cur) {
    sort(t.rows, t, 0);
    t.order = null;
    order(t, t.kno);
    if (t.pos >= 0) {
      t.pos = cur == null ? t.order.size() : t.order.indexOf(cur);
    }
    List<String> lines = new ArrayList<String>(t.header);
    for (String[] r : t.rows) {
      StringBuilder b = new StringBuilder(r[0].startsWith("#") || r[0].startsWith("@") ? "\\" : "");
      for (int i = 0; i < r.length; i++) {
        b.append(i > 0 ? "|" : "").append(r[i].replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n")
            .replace("\r", "\\r").replace("\0", "\\0"));
      }
      lines.add(b.toString());
    }
    try {
      Files.write(t.path, lines, CS);
    } catch (IOException e) {
      return fail(4);
    }
    return 0;
  }

  /** Record bytes as chars: fields each followed by 0x8A; with an external key, the key first without one. */
  private static String record(Table t, String[] r) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < r.length; i++) {
      b.append(r[i]);
      if (i > 0 || t.extKey == 0) {
        b.append(SEP);
      }
    }
    return b.toString();
  }

  /** A written record: rec = [key SEP] F1 SEP F2 SEP ...; the external key is padded to K. */
  private static String[] toRow(Table t, byte[] rec, byte[] extKey) {
    String s = new String(rec, CS);
    List<String> f = new ArrayList<String>();
    int p = 0;
    if (t.extKey > 0) {
      f.add(padKey(new String(extKey, CS), t.extKey));
      p = extKey.length + 1;
    }
    for (int i = p; i < s.length(); i++) {
      if (s.charAt(i) == SEP) {
        f.add(s.substring(p, i));
        p = i + 1;
      }
    }
    if (p < s.length()) {
      f.add(s.substring(p));
    }
    return pad(f.toArray(new String[0]), (t.extKey > 0 ? 1 : 0) + t.fields.size());
  }

  private static String[] parse(String line) {
    List<String> f = new ArrayList<String>();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length()) {
        c = line.charAt(++i);
        b.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == '0' ? '\0' : c);
      } else if (c == '|') {
        f.add(b.toString());
        b.setLength(0);
      } else {
        b.append(c);
      }
    }
    f.add(b.toString());
    return f.toArray(new String[0]);
  }

  private static String[] pad(String[] a, int n) {
    String[] r = Arrays.copyOf(a, Math.max(n, a.length));
    for (int i = 0; i < r.length; i++) {
      if (r[i] == null) {
        r[i] = "";
      }
    }
    return r;
  }

  private static String padKey(String s, int k) {
    StringBuilder b = new StringBuilder(s);
    while (b.length() < k) {
      b.append(' ');
    }
    return b.substring(0, k);
  }
}
