/*
 * Replaces the calls that match one encoded target with static calls to a named hook, and counts
 * them against the expected number.
 */
package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import miteren.AsmHelper;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites matching invokes into static calls to a method of miteren/Hooks, counting how many
 * were rewritten.
 */
final class RedirectInvoke implements Patch {

	private final String targetKey, hookName;
	/**
	 * A value of zero or more demands exactly that many rewrites, and a negative value -k accepts
	 * either 0 or k.
	 */
	private final int expectedCount;
	private final boolean passReceiver;
	/**
	 * Accumulates over every method this patch is applied to, not per method.
	 */
	private int appliedCount;

	RedirectInvoke(final String targetKey, final String hookName, final int expectedCount, final boolean passReceiver) {
		this.targetKey=targetKey;
		this.hookName=hookName;
		this.expectedCount=expectedCount;
		this.passReceiver=passReceiver;
	}
	
	@Override
	public final void apply(final ClassNode class_, final MethodNode method) {
		final ListIterator li;
		AbstractInsnNode insn;
		MethodInsnNode methodInsn;
		String owner, mappedOwner, key;
		// Every instruction of the method is scanned, so all matching call sites are rewritten in
		// one pass.
		for (li = method.instructions.iterator(); li.hasNext();) {
			if ((insn = (AbstractInsnNode) li.next()) instanceof MethodInsnNode) {
				owner = (methodInsn = (MethodInsnNode) insn).owner;
				mappedOwner = FMLDeobfuscatingRemapper.INSTANCE.map(owner);
				key = AsmHelper.mapMethodName(methodInsn.owner, methodInsn.name, methodInsn.desc);
				if (this.targetKey.equals(MiteRenTransformer.encodeKey(key))
						|| this.targetKey.equals(MiteRenTransformer.encodeKey(mappedOwner.replace("/", ".") + "." + key))) {
					// instance calls pass their receiver as the first hook argument
					if (methodInsn.getOpcode() != Opcodes.INVOKESTATIC) {
						// For example, owner a/B with descriptor (I)V becomes (La/B;I)V.
						methodInsn.desc = "(L" + methodInsn.owner + ";" + methodInsn.desc.substring(1);
					}
					// 184 is INVOKESTATIC.
					methodInsn.setOpcode(184);
					methodInsn.owner = "miteren/Hooks";
					methodInsn.name = this.hookName;
					try {
						// Clears the interface flag by reflection. If the field cannot be found or
						// set, the exception is swallowed and the flag is left as it was.
						MethodInsnNode.class.getField("itf").setBoolean(methodInsn, false);
					} catch (Exception e) {
					}
					if (this.passReceiver) {
						// The loaded `this` becomes the last argument, so this is only valid in
						// instance methods; it takes one more stack slot.
						method.instructions.insertBefore(methodInsn, new VarInsnNode(Opcodes.ALOAD, 0));
						++method.maxStack;
						// A method descriptor holds one ')', so for example (La/B;I)V becomes
						// (La/B;ILCls;)V, where Cls is the patched class.
						methodInsn.desc = methodInsn.desc.replace(")", "L"+class_.name+";)");
					}
					++this.appliedCount;
				}
			}
		}
	}
	
	@Override
	public final boolean isSatisfied() {
		// With expectedCount 2, exactly two rewrites pass. With -1, zero or one rewrite passes,
		// and two fail.
		return this.expectedCount>=0? this.appliedCount==this.expectedCount : this.appliedCount==0 || this.appliedCount==-this.expectedCount;
	}
	
	@Override
	public final String toString() {
		return "dr "+this.targetKey+" "+this.appliedCount+" "+this.expectedCount;
	}
	
}
