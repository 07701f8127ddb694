// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.code;

public @interface NotNull {
}
