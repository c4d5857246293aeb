package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a storage problem.
 */
public class StorageException extends Exception
{
   /**
    * Carries only a message; no cause exception is chained here.
    */
   public StorageException(String message)
   {
      super(message);
   }
}
