/*
 * Finds a field of a class either by its plain name or by the encoded form of its mapped name, and
 * builds the instructions that read that field from `this` or returns its descriptor.
 */
package miteren.asm;

import miteren.AsmHelper;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

final class FieldLoader {

	private String fieldName;

	/**
	 * Fields are tried in declaration order, and the first one whose raw name or encoded mapped
	 * key equals fieldName wins.
	 */
	public final InsnList loadFieldInsns(final ClassNode class_) {
		for (final Object f : class_.fields) {
			final FieldNode fi;
			if (this.fieldName.equals((fi = (FieldNode) f).name)
					|| this.fieldName.equals(MiteRenTransformer
							.encodeKey(AsmHelper.mapFieldName(class_.name, fi.name, fi.desc)))) {
				final InsnList ret;
				(ret = new InsnList()).add(new VarInsnNode(Opcodes.ALOAD, 0));
				// 180 is GETFIELD on the object pushed by ALOAD 0, so the list only reads `this`
				// inside an instance method of class_.
				ret.add(new FieldInsnNode(180, class_.name, fi.name, fi.desc));
				return ret;
			}
		}
		throw new RuntimeException("fnf: " + this.fieldName);
	}

	public final String fieldDescriptor(final ClassNode class_) {
		// Builds the whole load list only to read the descriptor off its last node, the GETFIELD,
		// so it throws the same way when no field matches.
		return ((FieldInsnNode) this.loadFieldInsns(class_).getLast()).desc;
	}

	FieldLoader(final String fieldName) {
		this.fieldName = fieldName;
	}

}
