/*
 * A single bytecode change that applies itself to a class or method and reports whether it took
 * effect as expected.
 */
package miteren.asm;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

interface Patch {
	
	void apply(ClassNode paramClassNode, MethodNode paramMethodNode);
	
	boolean isSatisfied();
	
}
