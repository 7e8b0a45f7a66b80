/*
 * Inserts an early-exit hook at the start of one method. The injected code calls a static boolean
 * method in miteren/Hooks, passing `this` if the method is an instance method, then each argument,
 * then a MutableObject if the method returns a value. When the hook returns true, the injected
 * code reads the result back out of the holder, converts it to the method's return type and
 * returns it. When the hook returns false, control falls through to the original body. The patch
 * counts as satisfied only after exactly one application.
 */
package miteren.asm;

import miteren.AsmHelper;

import java.util.List;
import java.util.Locale;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class ReturnHookInjector implements Patch {

	private final String hookName;
	private int appliedCount;

	ReturnHookInjector(final String function) {
		this.hookName=function;
	}

	// Calls the hook at method entry; if it returns true, the method returns at once,
	// with the value the hook stored in a MutableObject for non-void methods.
	@Override
	public final void apply(final ClassNode class_, final MethodNode m) {
		final boolean static_=(m.access & Opcodes.ACC_STATIC) != 0;
		final int firstArg=static_ ? 0 : 1;
		// Builds the hook descriptor. For an instance method of Cls with descriptor (IJ)F, it
		// becomes (LCls;IJLorg/apache/commons/lang3/mutable/MutableObject;)Z.
		String s="(";
		if (!static_) {
			s=s+"L"+class_.name+";";
		}
		s=s+m.desc.substring(1, m.desc.lastIndexOf(')'));
		final String retType=m.desc.substring(m.desc.lastIndexOf(')') + 1);
		if (!retType.equals("V")) {
			s=s+"Lorg/apache/commons/lang3/mutable/MutableObject;";
		}
		s += ")Z";
		final List argTypes=AsmHelper.parseArgTypes(m.desc);
		int stackC;
		stackC = 0;
		final InsnList insns;
		insns = new InsnList();
		if (!static_) {
			insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
			++stackC;
		}
		for (int i = 0; i < argTypes.size(); ++i) {
			final String desc=(String)argTypes.get(i);
			final int opcode;
			if (desc.length() > 1) {
				// Any multi-character descriptor is an object or array and uses ALOAD (25). Single
				// characters pick ILOAD (21), DLOAD (24), FLOAD (23) or LLOAD (22).
				opcode = 25;
			} else {
				switch (desc.charAt(0)) {
					case 'B':
					case 'C':
					case 'I':
					case 'S':
					case 'Z':
						opcode = 21;
						break;
					case 'D':
						opcode = 24;
						break;
					case 'F':
						opcode = 23;
						break;
					case 'J':
						opcode = 22;
						break;
					default:
						throw new IllegalArgumentException(desc);
				}
			}
			// Argument i is read from local slot i + firstArg, where slot 0 holds `this` in an
			// instance method.
			insns.add(new VarInsnNode(opcode, i + firstArg));
			++stackC;
		}
		if (!retType.equals("V")) {
			// NEW (187), DUP, INVOKESPECIAL <init>, DUP, ASTORE (58): one reference goes into the
			// slot just after the arguments and one stays on the stack as the hook's last
			// argument.
			insns.add(new TypeInsnNode(187, "org/apache/commons/lang3/mutable/MutableObject"));
			insns.add(new InsnNode(89));
			insns.add(new MethodInsnNode(183, "org/apache/commons/lang3/mutable/MutableObject", "<init>", "()V"));
			insns.add(new InsnNode(89));
			insns.add(new VarInsnNode(58, argTypes.size() + firstArg));
			// shiftLocalVars is given the new slot's index, and maxLocals grows by one to make
			// room for that slot.
			AsmHelper.shiftLocalVars(m.instructions, argTypes.size() + firstArg);
			// Two MutableObject references are on the stack at once, right after the second DUP.
			stackC += 2;
			++m.maxLocals;
		}
		m.maxStack = Math.max(m.maxStack, stackC);
		insns.add(new MethodInsnNode(184, "miteren/Hooks", this.hookName, s));
		final LabelNode label;
		// 153 is IFEQ, so a false result jumps to the label placed just before the original first
		// instruction.
		insns.add(new JumpInsnNode(153, label = new LabelNode()));
		if (!retType.equals("V")) {
			insns.add(new VarInsnNode(Opcodes.ALOAD, argTypes.size() + firstArg));
			// 182 is INVOKEVIRTUAL, and getValue leaves an Object that must be cast or unboxed.
			insns.add(new MethodInsnNode(182, "org/apache/commons/lang3/mutable/MutableObject",
					"getValue", "()Ljava/lang/Object;"));
			InsnList unbox = new InsnList();
			if (retType.length() > 1) {
				unbox.add(new TypeInsnNode(192, retType.startsWith("L") ? retType.substring(1, retType.length() - 1) : retType));
			} else {
				String primitiveName = null;
				final String boxedName;
				switch (retType.charAt(0)) {
					case 'B':
						boxedName = "Byte";
						break;
					case 'C':
						boxedName = "Character";
						primitiveName = "char";
						break;
					case 'D':
						boxedName = "Double";
						break;
					case 'F':
						boxedName = "Float";
						break;
					case 'I':
						boxedName = "Integer";
						primitiveName = "int";
						break;
					case 'J':
						boxedName = "Long";
						break;
					case 'S':
						boxedName = "Short";
						break;
					case 'Z':
						boxedName = "Boolean";
						break;
					default:
						boxedName = null;
				}
				if (boxedName == null) {
					unbox = null;
				} else {
					// The unboxing method name is derived from the boxed name unless set above:
					// Double gives doubleValue, while Integer and Character use the preset names
					// int and char.
					if (primitiveName == null) {
						primitiveName = boxedName.toLowerCase(Locale.ENGLISH);
					}
					unbox.add(new TypeInsnNode(192, "java/lang/" + boxedName));
					unbox.add(new MethodInsnNode(182, "java/lang/" + boxedName, primitiveName + "Value", "()" + retType));
				}
			}
			insns.add(unbox);
		}
		final InsnNode returnInsn;
		if (retType.length() > 1) {
			// Object and array results use ARETURN (176). Int-like types use IRETURN (172), and D,
			// F, J and V use DRETURN (175), FRETURN (174), LRETURN (173) and RETURN (177).
			returnInsn = new InsnNode(176);
		} else {
			switch (retType.charAt(0)) {
				case 'B':
				case 'C':
				case 'I':
				case 'S':
				case 'Z':
					returnInsn = new InsnNode(172);
					break;
				case 'D':
					returnInsn = new InsnNode(175);
					break;
				case 'F':
					returnInsn = new InsnNode(174);
					break;
				case 'J':
					returnInsn = new InsnNode(173);
					break;
				case 'V':
					returnInsn = new InsnNode(177);
					break;
				default:
					throw new IllegalArgumentException(retType);
			}
		}
		insns.add(returnInsn);
		insns.add(label);
		// insert with no anchor puts the whole list before the method's existing first
		// instruction.
		m.instructions.insert(insns);
		++this.appliedCount;
	}

	@Override
	public final boolean isSatisfied() {
		// The patch is registered under a single method key, so any other number of applications,
		// zero or several, fails the check in transform.
		return this.appliedCount == 1;
	}

}
