/*
 * Declares the class ScriptObject, with no fields or methods.
 */
package com.rentavo.m1.script;

public class ScriptObject {
}
