/*
 * Declares no members, so implementers gain only the type itself.
 */
package c.c.a.nav

interface TutorialListener {
}
