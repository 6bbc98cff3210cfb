package com.galrotec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;

/**
 * Access to class-path resources and files.
 */
public class FileUtils
{
  /**
   * Returns the icon at a class-path location, or null when there is none
   */
  public static ImageIcon createImageIcon( String path )
  {
    URL url = FileUtils.class.getClassLoader().getResource(path);
    return ( url == null ) ? null : new ImageIcon(url);
  }

  /**
   * As createImageIcon(path), with a description
   */
  public static ImageIcon createImageIcon( String path, String description )
  {
    ImageIcon icon = createImageIcon(path);
    if ( icon != null )
      icon.setDescription(description);
    return icon;
  }

  /**
   * Opens a class-path text resource for reading
   */
  public BufferedReader createBufferedReader( String path ) throws IOException
  {
    InputStream in = getClass().getClassLoader().getResourceAsStream(path);
    if ( in == null )
      throw new FileNotFoundException(path);
    return new BufferedReader( new InputStreamReader(in) );
  }

  /**
   * Deletes a file if it exists
   */
  public static void deleteFile( String path )
  {
    new File(path).delete();
  }

  /**
   * Copies a class-path resource to a file, replacing it
   */
  public static void copyJarFile( String resource, String dest ) throws IOException
  {
    try ( InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(resource) )
    {
      if ( in == null )
        throw new FileNotFoundException(resource);
      Files.copy( in, Paths.get(dest), StandardCopyOption.REPLACE_EXISTING );
    }
  }
}
