/*
 * Keeps a static registry of bytecode patches and applies them as classes load. The registry maps
 * an encoded class key to a table of reference keys, and each reference key maps to a list of
 * Patch objects. The constructor fills the registry. `transform` then looks up the loading class
 * by its encoded name and parses the class into a tree. It runs the patches keyed null against the
 * class, then the all-method and per-method patches against every method. Next it checks that each
 * of the class's patches reports satisfied, and finally writes the class back out. Two system
 * properties switch on verification and turn failed checks into logged errors.
 */
package miteren.asm;

import miteren.AsmHelper;
import miteren.LoadingPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

public final class MiteRenTransformer implements IClassTransformer {

	/**
	 * Both flags are true only when the property is set at all, whatever its value.
	 */
	private static final boolean permissive, verify;
	/**
	 * Holds the cipher key bytes for encodeKey; it is filled on the first call and kept
	 * afterwards.
	 */
	private static byte[] key;
	/**
	 * A raw map from class key to Map, whose values map a reference key (null for class-level
	 * patches) to a List of Patch.
	 */
	private static final Map patches;
	static {
		verify=System.getProperty("miteren.asm.verify")!=null;
		permissive=System.getProperty("miteren.asm.permissive")!=null;
		patches=new HashMap();
	}

	/**
	 * `key` is the transformed class name, and it shadows the static field of the same name. A
	 * class with no registry entry, or null code, is returned unchanged.
	 */
	public final byte[] transform(final String name, final String key, final byte[] code) {
		if (code==null) return null;
		
		final Map patches;
		if ((patches=patchesFor(MiteRenTransformer.encodeKey(key)))==null) return code;
		final ClassReader cr;
		final ClassNode cn;
		(cr=new ClassReader(code)).accept(cn=new ClassNode(), 0);
		final List classPatches;
		// Patches registered under a null reference key run once per class, with a null method.
		if ((classPatches=(List)patches.get(null))!=null) {
			for (final Object object:classPatches) ((Patch)object).apply(cn, null);
		}
		// patches registered under this key apply to every method of the class
		final List methodPatches;
		methodPatches=(List)patches.get("=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3");
		// For each method, the all-method patches run before the patches keyed by that method's
		// own encoded mapped name.
		for (final Object m:cn.methods) {
			final MethodNode method=(MethodNode)m;
			if (methodPatches!=null) {
				for (final Object object:methodPatches) ((Patch)object).apply(cn, method);
			}
			final List methodPatches_;
			if ((methodPatches_=(List)patches.get(MiteRenTransformer.encodeKey(AsmHelper.mapMethodName(cn.name, method.name, method.desc))))!=null) {
				for (final Object object:methodPatches_) ((Patch)object).apply(cn, method);
			}
		}
		// Unlike logSummary, this checks every patch of the class, not only the first in each
		// list.
		for (final Iterator i=patches.entrySet().iterator();i.hasNext();) {
			final Map.Entry entry=(Map.Entry)i.next();
			for (final Object object:(List)entry.getValue()) {
				final Patch patch;
				if (!(patch=(Patch)object).isSatisfied()) {
					final String msg;
					msg="asm error "+key+" "+entry.getKey()+" "+patch;
					// The message holds the class name, the reference key and the patch's
					// toString, for example "dr <target> 0 1" for a RedirectInvoke.
					if (MiteRenTransformer.permissive) LoadingPlugin.logger.error(msg); else throw new RuntimeException(msg);
				}
			}
		}
		// Logged after each patched class. The tally covers the whole registry, so it includes
		// classes that have not been transformed yet.
		MiteRenTransformer.logSummary();
		final ClassWriter cw;
		// Flags 0 make the writer compute neither max sizes nor frames, so the class keeps the
		// maxStack and maxLocals values that the patches set themselves.
		cw=new ClassWriter(0);
		if (MiteRenTransformer.verify) cn.accept(new CheckClassAdapter(cw)); else cn.accept(cw);
		return cw.toByteArray();
	}

	/**
	 * Redirects matching invokes to a hook without passing the enclosing `this`.
	 */
	private final void register(final String key, final String referenceKey, final String newKey, final String handler, final int count) {
		registerRedirect(key, referenceKey, newKey, handler, count, false);
	}

	/**
	 * setTarget becomes RedirectInvoke's passReceiver, which appends the calling method's `this`
	 * as the hook's last argument.
	 */
	private static void registerRedirect(final String key, final String referenceKey, final String newKey, final String handler, final int count, final boolean setTarget) {
		addPatch(key, referenceKey, new RedirectInvoke(newKey, handler, count, setTarget));
	}

	private static void registerStaticRedirect(final String key, final String referenceKey, final String newKey, final String handler) {
		addPatch(key, referenceKey, new ConstructorRedirector(newKey, handler));
	}

	/**
	 * The referenceKey picks the method that gets the early-return hook; the function names the
	 * static method in miteren/Hooks.
	 */
	private static void registerReturnHook(final String key, final String referenceKey, final String function) {
		addPatch(key, referenceKey, new ReturnHookInjector(function));
	}

	/**
	 * Tables and lists are created on first use. Patches added under the same class key and
	 * reference key are appended, so they run in registration order.
	 */
	private static void addPatch(final String key, final String referenceKey, final Patch patch) {
		Map map;
		if ((map=MiteRenTransformer.patchesFor(key))==null) MiteRenTransformer.patches.put(key, map=new HashMap());
		List list;
		if ((list=(List)map.get(referenceKey))==null) map.put(referenceKey, list=new ArrayList());
		list.add(patch);
	}

	private static Map patchesFor(final String key) {
		return (Map)MiteRenTransformer.patches.get(key);
	}

	// ciphers the name and packs the result into printable 6-bit digits
	static String encodeKey(final String key) {
		// The cipher key is built lazily on the first call and reused from then on.
		if (MiteRenTransformer.key==null) MiteRenTransformer.key="cacV.acZ453C':,+M9bFI^@K23#^-$X?Z_b:*3cU8S/".getBytes();
		final byte[] b1;
		b1=miteren.util.ByteCipher.hash(key.getBytes(), MiteRenTransformer.key);
		final StringBuilder sb;
		sb=new StringBuilder();
		int x=0, n=0;
		// Bytes are shifted in eight bits at a time, and each complete group of six bits is
		// emitted as one digit, highest bits first. Two bytes, for example, give 16 bits: two
		// digits with 4 bits left over.
		for (int i=0;i<b1.length;i++) {
			x=x<<8|b1[i];
			n+=8;
			for (;n>=6;n-=6) sb.append(MiteRenTransformer.encodeDigit(x>>>n-6&63));
		}
		// Left-over bits are padded with zeros on the right to make a final digit. A 32-byte
		// result gives 42 full digits plus this one, 43 in all, the length of the keys in the
		// constructor.
		if (n>0) sb.append(MiteRenTransformer.encodeDigit(x<<6-n&63));
		return sb.toString();
	}

	// Turns a mapped internal name such as a/b/C into the dotted a.b.C that the class keys are made from.
	static String obfuscatedTypeNameToFactorize(final String typeName) {
		return typeName.replace("/", ".");
	}

	private static char encodeDigit(final int x) {
		// Digits 0 to 56 map to characters 35 to 91 and digits 57 to 63 map to 93 to 99. Code 92,
		// the backslash, is skipped, so 0 becomes '#', 56 becomes '[', 57 becomes ']' and 63
		// becomes 'c'.
		if (x<57) return (char)(x+35);
		return (char)(x+36);
	}

	private static void logSummary() {
		int n, n_;
		n=n_=0;
		final Iterator i;
		// n counts every registered class, and n_ counts those whose tables pass classSatisfied.
		for (i=MiteRenTransformer.patches.values().iterator();i.hasNext();n++) if (MiteRenTransformer.classSatisfied((Map)i.next())) n_++;
		LoadingPlugin.logger.info("{} / {} applied", new Object[] {	Integer.valueOf(n_), Integer.valueOf(n) });
	}

	// only the first patch of each list is checked
	private static boolean classSatisfied(final Map map) {
		for (final Iterator i=map.values().iterator();i.hasNext();) {
			final Iterator patchIterator=((List)i.next()).iterator();
			// An empty list counts as satisfied.
			if (patchIterator.hasNext() && !((Patch)patchIterator.next()).isSatisfied()) return false;
		}
		return true;
	}

	public MiteRenTransformer() {
		// These locals are encoded class and member keys, compared against encodeKey output. The
		// hook strings below name static methods in miteren/Hooks.
		final String hooksABCDQOwner = "]3bY)bc/@Cc*5bb#C_PQZ67+3GbOL*b[@Cb^&)cO?9/";
		final String hooksAEOwner = "N^cX@abDXcc,FF+TQ_c,NHb>EH0]Ac(R$6c3E[]F['#";
		final String hooksDNOOwner = ">7D0P9L79_c-;Fc/X8b(&XcH04cQT]@BG#b8La,=a]7";
		final String hookEOwner = "^`]Z8Vc_QUcE+Ib$,5K>N[bRBacG0^+cA4cE6&OW4a3";
		final String hookETarget = "IUP;`$b#CVcP@]b'Z$7%<[bW@)a8([c>_'7XSIc40bS";
		final String hookFOwner = "F4c%83b.Yc(SLc?,#Xb1,*?-@b7=([bPabc.P`D#Qa;";
		final String hookFOtherOwner = "W9,(XF$>`_b$[bG(0]a%:3G#35cc^Fc>3)bF:Yb`4:O";
		final String hooksGHLMOwner = ".FX-=ab$A],[&DL['D`<8Ub9/'C/&3bF$bKUWc+>U_G";
		final String hooksIPOwner = "Wac*HacWHaW2V_b*6^bN:54OQcc%48T_$#bb:[c@__O";
		final String hookJOwner = ".b`)R*TcXWbN8$7XYacW0bbEVGc8CS'T@[H9$]c'/XW";
		final String hookKOwner = "-6/I'b3?Q_CD`4c,1JbO)Hc#)TTc&_O8c`c5FcbIK^?";
		final String classPatchOwner = "3cc.ZZ4O[]b`G$cE-$02Rc3%+Uc$[D'<H^bJB_(6N]3";
		final String hookOCallOwner = "XabJY)`A5b$LN*P<L`cYcY8#DETTM`?1K]c/<^bL&7O";
		final String hookQOwner = "L`3+K#[<TES=/EbZ#]b24`3S.]c8#[b@#ab99cb0VVO";
		final String hookATarget = "+^bI=bCJWVa1Y]b5A7D_S`T4'U<Vcb4*BWcVbSD?BcW";
		final String hookDTarget = "b]bc_^b(>[c5.abU/T(_6['`X:3?^)a<-'b*J`cS'C[";
		final String hooksNOMethod = "5Gc47SPX`b#A,_(VK8S=^*T<,7bLR]Kc/cXVGYcX?bK";
		final String hookBTarget = "'_b%Q47bC[4R1YbAY`ca[S$L?];I4b;*]ZbYHJ@.*GO";
		final String hookCTarget = "G`@Z+bcP3[c)#_LBR`L%.[L]OFc3?YH:;Zca_H;&W[`";
		final String hookNTarget = "1W(Y_a+X_[c5I9`/]cc_R)C;U#cGY7cSQ]acC[8V>aS";
		final String hookOCallName = "W7bP9^c4S]L=4]c-3&cIb`b'AJb`SJ[=Kc$)9cb_W]#";
		final String hookFTarget = "H_4^Bcb3@CbY&^cS1_T43S'@%7'(L`?:KGbXN)38EDS";
		final String hooksEFMethod = "SCHO][4-cWc[D`bQbT`=(`+9]^OO1F7(K`b)Z[b%I_+";
		final String hookGTarget = "Kbba4bb&<870/aG[E]4Sc3OV6GcL/%P9Z_,T1acSY&G";
		final String hookHTarget = "%[bJA*bH)bcW;&bH-5c9`^T$`*b#_`cVE(bADb@?&b?";
		final String hookLMethod = "N[78Q6DYDCb91[b6c'H.T5bT<WH+Jcb9B`bK(bb0D4W";
		final String hookIMethod = "/EbSb]bH*ccSK)c)S3W-c[c8KTcA6^PE;Ib2[aa[*c+";
		final String hookJMethod = "8_c#R9bBPc,TA`c_V[c^9I#K`Sc*Mbb`&J4]Kac^H3W";
		final String hookKMethod = ">$bF`ab<7EG^S_aGM^3G=cc:[:$aO5cGDab:2%ccPb'";
		final String hookMTarget = "Ccb>KbWS?:L3H[/M1)c0/D/^N_bG<c#c:a,b3]b&C_[";
		final String hookPMethod = "_`bFTaaBS3L?56bW.[K@F(ca9(c$U#cH)$7^$3b6:[C";
		final String hookPTarget = "9VaYbScXP[cWOFb,XXb<)^cA`^X`=*H36ccSRDc2L#K";
		final String hookQTarget = "=_cV0^c#+]cYWCb'Kab+LZc)Qb(B%4b=>],,/^L%[HK";
		final String hookOField = "FccHGU/8b]cGU(TVA5W1')+$Z`cU<6cB.`'+%[cWQc'";
		final String classPatchTarget = "c6b#85b#Y7Ga13c<]:b7H#`95YcBIF[.Ba[D/#LK(a'";
		final String hookA = "onChunkLoad";
		final String hookB = "recheckChunkGaps";
		final String hookC = "updateLightingColumn";
		final String hookD = "canBlockSeeSky";
		final String hookE = "createLongHashMap";
		final String hookF = "generateUuid";
		final String hookG = "onStitch";
		final String hookH = "onTextureMapStitch";
		final String hookI = "checkMipmapData";
		final String hookJ = "onDynamicTextureUpdate";
		final String hookK = "onTextureBind";
		final String hookL = "onSpriteLoad";
		final String hookM = "stitchSprite";
		final String hookN = "removeAllOptimized";
		final String hookO = "fixTileEntityList";
		final String hookP = "blendColorsFast";
		final String hookQ = "countBlocks";

		// The trailing numbers are the exact rewrite counts each RedirectInvoke expects.
		// Registrations under the shared all-method reference key scan every method of the owner
		// class.
		this.register(hooksABCDQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookATarget, hookA, 1);
		this.register(hooksAEOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookATarget, hookA, 1);
		this.register(hooksABCDQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookDTarget, hookD, 9);
		this.register(hooksDNOOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookDTarget, hookD, 2);
		this.register(hooksABCDQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookBTarget, hookB, 1);
		this.register(hooksABCDQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookCTarget, hookC, 2);
		MiteRenTransformer.registerStaticRedirect(hooksAEOwner, hooksEFMethod, hookETarget, hookE);
		MiteRenTransformer.registerStaticRedirect(hookEOwner, hooksEFMethod, hookETarget, hookE);
		this.register(hookFOwner, hooksEFMethod, hookFTarget, hookF, 1);
		this.register(hookFOtherOwner, hooksEFMethod, hookFTarget, hookF, 1);
		// These texture-related patches are registered only when LoadingPlugin.hasShadersMod()
		// returns false; otherwise their classes get no such patches.
		if (!LoadingPlugin.hasShadersMod()) {
			MiteRenTransformer.registerRedirect(hooksGHLMOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookGTarget, hookG, 1, true);
			this.register(hooksGHLMOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookHTarget, hookH, 1);
			this.register(hooksGHLMOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookMTarget, hookM, 3);
			MiteRenTransformer.registerReturnHook(hooksIPOwner, hookIMethod, hookI);
			MiteRenTransformer.registerReturnHook(hookJOwner, hookJMethod, hookJ);
			MiteRenTransformer.registerReturnHook(hookKOwner, hookKMethod, hookK);
			MiteRenTransformer.registerReturnHook(hooksGHLMOwner, hookLMethod, hookL);
			// A null reference key makes this a class-level patch, applied once with a null
			// method.
			MiteRenTransformer.addPatch(classPatchOwner, null, new FinalFieldUnlocker(classPatchTarget));
		}
		this.register(hooksDNOOwner, hooksNOMethod, hookNTarget, hookN, 2);
		// 180 is GETFIELD and 185 is INVOKEINTERFACE, both built here with null descriptors.
		MiteRenTransformer.addPatch(hooksDNOOwner, hooksNOMethod,
				new HookInjector(hookO, new FieldInsnNode(180, hooksDNOOwner, hookOField, null), new MethodInsnNode(185, hookOCallOwner, hookOCallName, null), new FieldLoader(hookOField)));
		this.register(hooksIPOwner, hookPMethod, hookPTarget, hookP, 1);
		// A count of -1 is satisfied by either zero rewrites or exactly one.
		this.register(hooksABCDQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookQTarget, hookQ, -1);
		this.register(hookQOwner, "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", hookQTarget, hookQ, 1);
	}

}
