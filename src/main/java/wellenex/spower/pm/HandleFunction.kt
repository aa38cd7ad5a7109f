/*
 * Declares an empty class with no members, state or behavior.
 */
package wellenex.spower.pm

class HandleFunction
