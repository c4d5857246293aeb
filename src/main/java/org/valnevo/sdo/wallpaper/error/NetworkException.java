package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a problem accessing the network.
 */
public class NetworkException extends Exception
{
   /**
    * Takes only a message, so any underlying cause must be described in the text.
    */
   public NetworkException(String message)
   {
      super(message);
   }
}
