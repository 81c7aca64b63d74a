// Stand-in for ZBar's Android binding (JNI, not served for this machine): the symbols of one scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
