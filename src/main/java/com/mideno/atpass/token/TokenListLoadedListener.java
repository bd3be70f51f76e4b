package com.mideno.atpass.token;

/**
 * The listener interface to listen to the status of the Token List that has
 * been successfully loaded. Through this interface, the user of the interface
 * could obtain the Token List data and use for his/her GUI. Normally the user
 * of the interface is the GUI class and used for the mapping of the GUI content.
 *
 *
 */
public interface TokenListLoadedListener {
   /**
    * The implemented listener class that will be used to modify the GUI view to display the token list after it is loaded. After the listener has been notified by the principal application class, the implemented class could run its code to get the token list from the data source and then
    * display the data.
    *
    *
    */
   void execute();
}
