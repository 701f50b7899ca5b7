package com.drasalio.atom;

import com.drasalio.font.CommandType;

/**
 * A node of the formula tree; its toString is its text form.
 */
public abstract class Atom {

    /**
     * @return true for a command or group of the given type
     */
    public boolean isType(CommandType type) {
        // Plain atoms such as glyphs have no type; only command and group atoms override this.
        return false;
    }
}
