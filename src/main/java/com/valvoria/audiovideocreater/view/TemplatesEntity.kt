/*
 * Holds a drawable resource id together with its list position, both mutable.
 */
package com.valvoria.audiovideocreater.view

class TemplatesEntity (var drawable: Int, var position: Int){
}
