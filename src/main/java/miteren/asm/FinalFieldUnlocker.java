/*
 * Clears the final flag on the first field of the owning class whose mapped, encoded name equals
 * fieldSignature; the target method is ignored, and isSatisfied holds only after exactly one such
 * change across calls.
 */
package miteren.asm;

import miteren.AsmHelper;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

final class FinalFieldUnlocker implements Patch {

	private final String fieldSignature;

	private int appliedCount;

	FinalFieldUnlocker(String fieldSignature) {
		this.fieldSignature = fieldSignature;
	}

	@Override
	public final void apply(ClassNode owner, MethodNode target) {
		for (FieldNode f : (List<FieldNode>) owner.fields)
			if (MiteRenTransformer.encodeKey(AsmHelper.mapFieldName(owner.name, f.name, f.desc)).equals(fieldSignature)) {
				f.access &= ~Opcodes.ACC_FINAL;
				appliedCount++;
				break;
			}
	}

	@Override
	public final boolean isSatisfied() {
		return appliedCount == 1;
	}
}
