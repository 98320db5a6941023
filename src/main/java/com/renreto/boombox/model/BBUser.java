/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.renreto.boombox.model;

public class BBUser 
{
}
