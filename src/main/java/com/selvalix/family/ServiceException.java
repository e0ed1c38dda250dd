/*
 * A checked exception that carries only a message string.
 */
package com.selvalix.family;

class ServiceException extends Exception {

    public ServiceException (String message){
        super(message);
    }
}
