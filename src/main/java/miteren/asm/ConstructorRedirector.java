/*
 * Makes a static factory in miteren/Hooks build an object instead of a constructor call. apply
 * finds a type instruction whose remapped, encoded type equals typeName. It turns the following
 * matching <init> call into a static hook call that returns that type, then deletes the type
 * instruction and the instruction after it. isSatisfied holds only after exactly one such rewrite.
 */
package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

final class ConstructorRedirector implements Patch {

	private final String typeName;
	private final String extraName;
	private final String hookMethod;
	private final int maxApplications;

	private int appliedCount;

	ConstructorRedirector(String typeName, String hookMethod) {
		this.typeName = typeName;
		this.extraName = null;
		this.hookMethod = hookMethod;
		this.maxApplications = 1;
	}

	@Override
	public final void apply(ClassNode owner, MethodNode target) {
		ListIterator<AbstractInsnNode> iterator = target.instructions.iterator();

		while (iterator.hasNext()) {
			AbstractInsnNode current = iterator.next();

			if (current instanceof TypeInsnNode) {
				TypeInsnNode ti = (TypeInsnNode)current;
				String typeNameMapped = FMLDeobfuscatingRemapper.INSTANCE.map(ti.desc);

				if (typeName.equals(MiteRenTransformer.encodeKey(MiteRenTransformer.obfuscatedTypeNameToFactorize(typeNameMapped)))) {
					// Index of the matched type instruction, kept so a fresh iterator can remove
					// it and its successor afterwards.
					int iteratorDepth = iterator.previousIndex();
					MethodInsnNode mi;

					while (!((current = iterator.next()).getOpcode() == Opcodes.INVOKESPECIAL && (mi = (MethodInsnNode)current).owner.equals(ti.desc) && mi.name.equals("<init>")));

					// The empty-bodied loop above stops at the first INVOKESPECIAL <init> owned by
					// the same type, leaving it in mi.
					mi.setOpcode(Opcodes.INVOKESTATIC);
					mi.owner = "miteren/Hooks";
					mi.name = hookMethod;
					// Drops the trailing V and returns the object instead, e.g. (I)V becomes
					// (I)La/B; for mapped type a/B, so the arguments already on the stack feed the
					// hook.
					mi.desc = mi.desc.substring(0, mi.desc.length() - 1) + "L" + typeNameMapped + ";";

					ListIterator<AbstractInsnNode> removeIterator = target.instructions.iterator(iteratorDepth);
					// Removes the type instruction and the one right after it, so the hook's
					// returned object replaces what they pushed.
					removeIterator.next();
					removeIterator.remove();
					removeIterator.next();
					removeIterator.remove();

					appliedCount++;
				}
			}
		}
	}

	@Override
	public final boolean isSatisfied() {
		return appliedCount == 1;
	}

	@Override
	public final String toString() {
		return "if " + typeName + " " + appliedCount + " " + maxApplications;
	}
}
