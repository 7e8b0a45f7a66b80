/*
 * Tests MiteRenTransformer and its Patch kinds by rewriting the nested class T and running the
 * result. node reads T into a ClassNode, and patch applies one Patch to the named methods of that
 * node. load defines the result in a child-first loader, optionally with H renamed to
 * miteren.Hooks so that hook calls land in H. Each test checks the rewritten behaviour and
 * isSatisfied, which counts the matches one Patch saw across all its apply calls.
 */
package miteren.asm;

import static miteren.asm.MiteRenTransformer.encodeKey;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import miteren.*;
import miteren.util.ReflectUtil;
import net.minecraft.util.LongHashMap;
import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.RemappingClassAdapter;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

class PatchesTest {
	static final String T_ = "miteren.asm.PatchesTest$T";
	static MiteRenTransformer tr;

	/**
	 * Each method of T gives one bytecode shape for a patch to match.
	 */
	public static class T {
		public List<Object> p = new ArrayList<>(), q = new ArrayList<>();
		public final Object f = null;
		static int b(int a, int b, int c, int d, boolean e) { return 7; }
		public static int blend() { return b(0, 0, -1, -1, false); }
		public boolean rm(List<Object> l, Collection<Object> c) { return l.removeAll(c); }
		public static Object map() { return new LongHashMap(); }
		public int r(int a) { int b = a - 1; return b; }
		public static void v(List<Object> l) { l.add(1); }
		public void o() { if (!p.isEmpty()) p.clear(); q.clear(); }
		public int s() { return p.size(); }
	}

	/**
	 * load renames this class to miteren.Hooks when asked to. Each method's parameters show what a
	 * patch passes: the receiver, the arguments, this, or a MutableObject for the result.
	 */
	public static class H {
		public static boolean rm(List<Object> l, Collection<Object> c, T t) { return l == t.p && c == t.q; }
		public static boolean r(T t, int a, MutableObject o) { o.setValue(a * 2); return t != null && a > 0; }
		public static boolean v(List<Object> l) { return l.add(0) && l.size() > 1; }
		public static void o(T t, List<Object> l) { l.add("h"); }
	}

	@BeforeAll
	static void init() {
		new LoadingPlugin();
		tr = new MiteRenTransformer();
	}

	static byte[] bytes(Class<?> c) throws Exception {
		// Cutting "miteren.asm." (12 characters) turns T's name into "PatchesTest$T.class", which
		// is found beside this class.
		return new ClassReader(c.getResourceAsStream(c.getName().substring(12) + ".class")).b;
	}

	static ClassNode node() throws Exception {
		ClassNode cn = new ClassNode();
		// Java 5 classes need no stack map frames, so patched code that ClassWriter(0) writes
		// without frames still verifies.
		new ClassReader(bytes(T.class)).accept(cn, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
		cn.version = Opcodes.V1_5;
		return cn;
	}

	static MethodNode m(ClassNode cn, String name) {
		for (Object o : cn.methods)
			if (((MethodNode) o).name.equals(name)) return (MethodNode) o;
		throw new AssertionError(name);
	}

	static ClassNode patch(Patch p, String... names) throws Exception {
		ClassNode cn = node();
		for (String n : names) p.apply(cn, m(cn, n));
		return cn;
	}

	static Class<?> load(Object t, boolean fakeHooks) throws Exception {
		Map<String, byte[]> m = new HashMap<>();
		if (t instanceof ClassNode) {
			ClassWriter w = new ClassWriter(0);
			((ClassNode) t).accept(w);
			t = w.toByteArray();
		}
		m.put(T_, (byte[]) t);
		if (fakeHooks) {
			ClassWriter w = new ClassWriter(0);
			// EXPAND_FRAMES is needed because the remapping adapter rejects compressed frames.
			new ClassReader(bytes(H.class)).accept(new RemappingClassAdapter(w, new SimpleRemapper(Type.getInternalName(H.class), "miteren/Hooks")), ClassReader.EXPAND_FRAMES);
			m.put("miteren.Hooks", w.toByteArray());
		}
		return Class.forName(T_, true, new ClassLoader(PatchesTest.class.getClassLoader()) {
			protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
				// Each entry is defined at most once, because defining a name twice in one loader
				// throws LinkageError.
				byte[] b = m.remove(n);
				return b != null ? defineClass(n, b, 0, b.length) : super.loadClass(n, r);
			}
		});
	}

	static Object call(Class<?> c, String name, Object... args) throws Exception {
		for (Method x : c.getMethods())
			if (x.getName().equals(name))
				return x.invoke(Modifier.isStatic(x.getModifiers()) ? null : c.newInstance(), args);
		throw new AssertionError(name);
	}

	@Test
	void everyRegisteredHookIsAPublicStaticHooksMethod() throws Exception {
		Field f = ReflectUtil.getAccessibleField(MiteRenTransformer.class, "patches");
		Set<String> names = new TreeSet<>(), hooks = new TreeSet<>();
		for (Object byRef : ((Map<?, ?>) f.get(null)).values())
			for (Object list : ((Map<?, ?>) byRef).values())
				for (Object p : (List<?>) list)
					for (Field h : p.getClass().getDeclaredFields())
						if (h.getName().startsWith("hook")) {
							h.setAccessible(true);
							names.add((String) h.get(p));
						}
		for (Method x : Hooks.class.getDeclaredMethods())
			if (Modifier.isStatic(x.getModifiers()) && Modifier.isPublic(x.getModifiers())) hooks.add(x.getName());
		// Fails both on a hook name that Hooks lacks and on a public static Hooks method that no
		// patch names.
		assertEquals(hooks, names);
	}

	@Test
	void transformReturnsUnpatchedClassesAsGiven() {
		byte[] b = {1, 2, 3};
		// assertSame shows that the very array comes back, neither copied nor rewritten.
		assertSame(b, tr.transform("a.B", "a.B", b));
	}

	@Test
	void transformAppliesClassAllMethodAndMethodPatchesAndFailsAnUnmetCount() throws Exception {
		Method add = MiteRenTransformer.class.getDeclaredMethod("addPatch", String.class, String.class, Patch.class);
		add.setAccessible(true);
		add.invoke(null, encodeKey(T_), null, new FinalFieldUnlocker(encodeKey("f")));
		add.invoke(null, encodeKey(T_), "=_]/#3TIB4bV)'H>M8(;G&b3'*bD*bbZa]XN3]b8Kc3", new RedirectInvoke(encodeKey("b"), "blendColorsFast", 1, false));
		add.invoke(null, encodeKey(T_), encodeKey("map"), new ConstructorRedirector(encodeKey("net.minecraft.util.LongHashMap"), "createLongHashMap"));
		// No fake hooks here, so blend must give ColorBlender's result through the real Hooks.
		Class<?> c = load(tr.transform(T_, T_, bytes(T.class)), false);
		assertFalse(Modifier.isFinal(c.getField("f").getModifiers()));
		assertEquals(ColorBlender.blendColors(0, 0, -1, -1, false), call(c, "blend"));
		assertTrue(call(c, "map") instanceof ExtendedLongHashMap);
		// blend calls b once, so a count of 2 stays unmet and transform throws.
		add.invoke(null, encodeKey("a.C"), encodeKey("blend"), new RedirectInvoke(encodeKey("b"), "blendColorsFast", 2, false));
		assertThrows(RuntimeException.class, () -> tr.transform("a.C", "a.C", bytes(T.class)));
	}

	@Test
	void redirectInvokeMakesStaticHooksCalls() throws Exception {
		assertEquals(ColorBlender.blendColors(0, 0, -1, -1, false),
				call(load(patch(new RedirectInvoke(encodeKey(T_ + ".b"), "blendColorsFast", 1, false), "blend"), false), "blend"));
		ClassNode cn = patch(new RedirectInvoke(encodeKey("removeAll"), "removeAllOptimized", 1, false), "rm");
		// Without debug info, rm is ALOAD 1, ALOAD 2, the call, IRETURN, so index 2 is the call,
		// now to Hooks with the receiver as its first argument.
		MethodInsnNode mi = (MethodInsnNode) m(cn, "rm").instructions.get(2);
		assertEquals("miteren/Hooks.removeAllOptimized(Ljava/util/List;Ljava/util/Collection;)Z", mi.owner + "." + mi.name + mi.desc);
		List<Object> l = new ArrayList<>(Arrays.asList(1, 2, 3));
		assertEquals(true, call(load(cn, false), "rm", l, Arrays.asList(2)));
		assertEquals(Arrays.asList(1, 3), l);
		// The argument true adds this as the hook's last argument. Invoking on t itself lets H.rm
		// check that p and q belong to that instance.
		Class<?> c = load(patch(new RedirectInvoke(encodeKey("removeAll"), "rm", 1, true), "rm"), true);
		Object t = c.newInstance();
		assertEquals(true, c.getMethod("rm", List.class, Collection.class).invoke(t, c.getField("p").get(t), c.getField("q").get(t)));
	}

	@Test
	void redirectInvokeCountRule() throws Exception {
		// Rows are {count, blend patches, satisfied}. Count 1 passes only on exactly one match; -2
		// passes on zero or two matches and fails on one.
		for (int[] k : new int[][] {{1, 1, 1}, {1, 0, 0}, {1, 2, 0}, {-2, 0, 1}, {-2, 1, 0}, {-2, 2, 1}}) {
			RedirectInvoke ri = new RedirectInvoke(encodeKey("b"), "blendColorsFast", k[0], false);
			patch(ri, "map");
			for (int i = 0; i < k[1]; i++) patch(ri, "blend");
			assertEquals(k[2] == 1, ri.isSatisfied(), Arrays.toString(k));
		}
	}

	@Test
	void constructorRedirectorReturnsTheHooksObject() throws Exception {
		ConstructorRedirector cr = new ConstructorRedirector(encodeKey("net.minecraft.util.LongHashMap"), "createLongHashMap");
		// blend constructs nothing, so one redirect satisfies cr; a second one, on another copy of
		// map, does not.
		assertTrue(call(load(patch(cr, "map", "blend"), false), "map") instanceof ExtendedLongHashMap);
		assertTrue(cr.isSatisfied());
		patch(cr, "map");
		assertFalse(cr.isSatisfied());
	}

	@Test
	void returnHookReturnsTheHookValueOrRunsTheBody() throws Exception {
		ReturnHookInjector ri = new ReturnHookInjector("r");
		ClassNode cn = patch(ri, "r");
		new ReturnHookInjector("v").apply(cn, m(cn, "v"));
		Class<?> c = load(cn, true);
		// H.r stores 5 * 2 and returns true, so 10 comes back. For -3 it returns false, and the
		// body gives -3 - 1 = -4.
		assertEquals(10, call(c, "r", 5));
		assertEquals(-4, call(c, "r", -3));
		List<Object> l = new ArrayList<>();
		// H.v adds 0. On the empty list, size 1 means false and the body adds 1. The second call
		// reaches size 3, returns true and skips the body.
		call(c, "v", l);
		assertEquals(Arrays.asList(0, 1), l);
		call(c, "v", l);
		assertEquals(Arrays.asList(0, 1, 0), l);
		assertTrue(ri.isSatisfied());
		// A second match for the same injector, here in v, makes it unsatisfied.
		ri.apply(cn, m(cn, "v"));
		assertFalse(ri.isSatisfied());
	}

	@Test
	void hookInjectorReplacesTheMatchedRangeWithOneCall() throws Exception {
		// The range from the first read of p through p.clear, the whole if in o, becomes one call
		// to H.o with this and p. q.clear after it stays.
		HookInjector hi = new HookInjector("o", new FieldInsnNode(Opcodes.GETFIELD, encodeKey(T_), encodeKey("p"), null),
				new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "clear", null), new FieldLoader(encodeKey("p")));
		// s holds the start match but no end match, so nothing of it may carry over to o.
		Class<?> c = load(patch(hi, "s", "o"), true);
		Object t = c.newInstance();
		List<Object> p = (List<Object>) c.getField("p").get(t), q = (List<Object>) c.getField("q").get(t);
		p.add(1);
		q.add(2);
		c.getMethod("o").invoke(t);
		// p keeps 1 and gets "h" from H.o instead of being cleared.
		assertEquals(Arrays.asList(1, "h"), p);
		assertEquals(Arrays.asList(), q);
		assertTrue(hi.isSatisfied());
	}
}
