package org.valnevo.sdo.wallpaper.error;

/**
 * Represents a problem parsing a response.
 */
public class ParseException2 extends Exception
{
   /**
    * Carries only a message; the parsing cause is not chained.
    */
   public ParseException2(String message)
   {
      super(message);
   }
}
