package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a problem parsing a response.
 */
public class ParseException extends Exception
{
   /**
    * Carries only a message; the parsing cause is not chained.
    */
   public ParseException(String message)
   {
      super(message);
   }
}
