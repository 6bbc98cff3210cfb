package com.galrotec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * String and byte helpers shared by the brokers and the screens.
 */
public class StringUtils
{
  /**
   * Pads s with pad to len characters: after the value when left is true (left-justified),
   * before it otherwise. Null counts as ""; a longer value is returned unchanged.
   */
  public static String padString( String s, char pad, boolean left, int len )
  {
    StringBuilder sb = new StringBuilder( s == null ? "" : s );
    while ( sb.length() < len )
    {
      if ( left )
        sb.append(pad);
      else
        sb.insert(0, pad);
    }
    return sb.toString();
  }

  /**
   * Compresses bytes (zlib); decompress is the inverse
   */
  public static byte[] compress( byte[] in )
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try ( DeflaterOutputStream z = new DeflaterOutputStream(out) )
    {
      z.write(in);
    }
    catch ( IOException e )
    {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  /**
   * Restores bytes made by compress; other input throws IllegalArgumentException
   */
  public static byte[] decompress( byte[] in )
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    try ( InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(in)) )
    {
      for ( int n; ( n = z.read(buf) ) != -1; )
        out.write(buf, 0, n);
    }
    catch ( IOException e )
    {
      throw new IllegalArgumentException(e);
    }
    return out.toByteArray();
  }

  /**
   * Doubles single quotes for an SQL string literal
   */
  public static String escape( String s )
  {
    return s.replace("'", "''");
  }

  /**
   * With like, puts a backslash before \, % and _ (for LIKE ... ESCAPE '\'); otherwise returns
   * s unchanged. Quotes are left to escape(String).
   */
  public static String escape( String s, boolean like )
  {
    if ( !like )
      return s;
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  /**
   * Replaces each character of s found in from by the character at the same place in to
   */
  public static String translate( String s, String from, String to )
  {
    StringBuilder sb = new StringBuilder(s);
    for ( int i = 0; i < sb.length(); i++ )
    {
      int p = from.indexOf( sb.charAt(i) );
      if ( p != -1 )
        sb.setCharAt( i, to.charAt(p) );
    }
    return sb.toString();
  }
}
