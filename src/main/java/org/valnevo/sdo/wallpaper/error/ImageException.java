package org.valnevo.sdo.wallpaper.error;

/**
 * Represents an error in obtaining, scaling, or decoding an image.
 */
public class ImageException extends Exception
{
   /**
    * Message-only; any decoding or scaling cause must go in the text.
    */
   public ImageException(String message)
   {
      super(message);
   }
}
