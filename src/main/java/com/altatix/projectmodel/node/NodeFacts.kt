/*
 * Fact keys for the resolved Node manager and the manager `package.json` declares.
 */
package com.altatix.projectmodel.node

import com.altatix.projectmodel.Key

public object NodeFacts {
    public val MANAGER: Key<String> = Key("node.manager")
    public val DECLARED_MANAGER: Key<String> = Key("node.declared-manager")
}
