package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a problem downloading an image file.
 */
public class DownloadException extends Exception
{
   /**
    * Message-only constructor; no underlying cause or stack trace is attached.
    */
   public DownloadException(String message)
   {
      super(message);
   }
}
