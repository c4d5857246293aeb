package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a problem at the server.
 */
public class ServerException extends Exception
{
   /**
    * Takes only a message; no underlying cause is attached to it.
    */
   public ServerException(String message)
   {
      super(message);
   }
}
