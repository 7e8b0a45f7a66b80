/*
 * Finds a start and an end instruction in a method by pattern, inserts a static call to
 * miteren/Hooks and deletes the matched region. For instance methods it passes this, followed by
 * the values the FieldLoader sources load. apply scans once, using matchStart to switch from the
 * start pattern to the end pattern, and returns after the first replacement; isSatisfied holds
 * only when exactly one replacement was counted over all calls.
 */
package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import miteren.AsmHelper;

import java.util.Iterator;
import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the instructions from a start match up to an end match in the target method with a
 * static call to miteren/Hooks, and counts how many times that happened.
 */
final class HookInjector implements Patch {

	private final String hookName;
	private final AbstractInsnNode startPattern;
	private final AbstractInsnNode endPattern;
	private final FieldLoader[] argSources;

	/**
	 * Node where removal begins; null means the start pattern is still being sought. Reset at the
	 * start of each apply call.
	 */
	private AbstractInsnNode matchStart;

	private int appliedCount;

	HookInjector(String hookName, AbstractInsnNode startPattern, AbstractInsnNode endPattern, FieldLoader... argSources) {
		this.hookName = hookName;
		this.startPattern = startPattern;
		this.endPattern = endPattern;
		this.argSources = argSources;
	}

	@Override
	public final void apply(ClassNode owner, MethodNode target) {
		ListIterator<AbstractInsnNode> iterator = target.instructions.iterator();
		matchStart = null;

		while (iterator.hasNext()) {
			AbstractInsnNode current = iterator.next();
			AbstractInsnNode matching = matchStart == null ? startPattern : endPattern;
			boolean isLastNode = true;

			// A null pattern, or one with a negative opcode such as a label, passes this opcode
			// check; otherwise the opcodes must be equal.
			if (matching == null || matching.getOpcode() < 0 || current.getOpcode() == matching.getOpcode()) {
				if (matching instanceof MethodInsnNode || matching instanceof FieldInsnNode) {
					String matchingOwner, matchingName, matchingDesc, currentOwner, currentName, currentDesc, currentNameMapped;

					if (matching instanceof MethodInsnNode) {
						MethodInsnNode m;
						currentOwner = (m = (MethodInsnNode)current).owner;
						currentName = m.name;
						currentDesc = m.desc;
						currentNameMapped = AsmHelper.mapMethodName(currentOwner, currentName, currentDesc);
						matchingOwner = (m = (MethodInsnNode)matching).owner;
						matchingName = m.name;
						matchingDesc = m.desc;
					} else {
						FieldInsnNode f;
						currentOwner = (f = (FieldInsnNode)current).owner;
						currentName = f.name;
						currentDesc = f.desc;
						currentNameMapped = AsmHelper.mapFieldName(currentOwner, currentName, currentDesc);
						matchingOwner = (f = (FieldInsnNode)matching).owner;
						matchingName = f.name;
						matchingDesc = f.desc;
					}

					// Owner, name and descriptor each match if the pattern value is null, equals
					// the raw value, or equals the encoded remapped form.
					isLastNode = (matchingOwner == null || matchingOwner.equals(currentOwner) || matchingOwner.equals(MiteRenTransformer.encodeKey(MiteRenTransformer.obfuscatedTypeNameToFactorize(FMLDeobfuscatingRemapper.INSTANCE.map(currentOwner))))) &&
								 (matchingName == null || matchingName.equals(currentName) || matchingName.equals(MiteRenTransformer.encodeKey(currentNameMapped))) &&
								 (matchingDesc == null || matchingDesc.equals(currentDesc));
				} else if (matching != null)
					throw new RuntimeException();

				// Pattern kinds other than method and field instructions throw above; a failed
				// member comparison only skips this node.
				if (!isLastNode)
					continue;

				// The start match steps back one node and the end match forward one: with a start
				// at index 5 and an end at index 9, matchStart is node 4 and current is node 10,
				// so the hook goes before node 4 and nodes 4 through 9 are removed.
				int iteratorDepth = matchStart == null ? -1 : 1;

				while (iteratorDepth < 0) {
					current = current.getPrevious();
					iteratorDepth++;
				}

				while (iteratorDepth > 0) {
					current = current.getNext();
					iteratorDepth--;
				}

				if (matchStart == null)
					matchStart = current;
				else {
					InsnList hookArgs = new InsnList();
					String hookDesc = "";

					// For example, one int field loader in an instance method of a/B gives the
					// descriptor (La/B;I)V.
					if ((target.access & Opcodes.ACC_STATIC) == 0) {
						hookArgs.add(new VarInsnNode(Opcodes.ALOAD, 0));
						hookDesc += "L" + owner.name + ";";
					}

					for (FieldLoader fl : argSources) {
						hookArgs.add(fl.loadFieldInsns(owner));
						hookDesc += fl.fieldDescriptor(owner);
					}

					hookArgs.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "miteren/Hooks", hookName, "("+hookDesc+")V"));
					target.instructions.insertBefore(matchStart, hookArgs);
					// The replaced range held at least one value, the arguments need one more per field.
					target.maxStack += argSources.length;

					boolean removing = false;
					ListIterator<AbstractInsnNode> removeIterator = target.instructions.iterator();
					AbstractInsnNode node;

					// Remove everything from the start match up to, but not including, the end match.
					while (removeIterator.hasNext() && (node = removeIterator.next()) != current) {
						// Nodes before matchStart are skipped; once it is reached, every node is
						// removed until current.
						if (!removing && node != matchStart)
							continue;

						removing = true;
						removeIterator.remove();

						// Local variable entries bounded by a removed label are dropped so none
						// points at a label no longer in the list.
						if (node instanceof LabelNode)
							for (Iterator<LocalVariableNode> it = target.localVariables.iterator(); it.hasNext(); ) {
								LocalVariableNode n = it.next();

								if (n.start == node || n.end == node)
									it.remove();
							}
					}

					// Counts only when matchStart was actually reached before current.
					if (removing)
						appliedCount++;

					// Later matches in this method wait for another apply call.
					matchStart = null;
					return;
				}
			}
		}
	}

	@Override
	public final boolean isSatisfied() {
		return appliedCount == 1;
	}
}
