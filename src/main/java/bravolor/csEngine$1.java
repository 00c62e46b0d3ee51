/*
 * Declares an empty package-private class with no fields or methods.
 */
package bravolor;

class csEngine$1 {

}
