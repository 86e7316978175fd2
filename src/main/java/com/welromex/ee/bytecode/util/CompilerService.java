/*
 * Compiles Saxon expressions, and user-defined atomic types, into Java classes by emitting
 * bytecode with ASM, loading it through a generated-class loader and returning an instance.
 * compileToByteCode and compileAtomicValidator each register a class on the currentClasses stack,
 * emit a constructor and one or more methods, and register each method on the currentMethods stack
 * while its body is written. Expression compilers found through ExpressionCompilerMap write method
 * bodies by calling back into this service for the current Generator, the context and receiver
 * locals, static constants and error code. makeClass then adds the collected constants as public
 * static fields, loads the class, assigns those fields and pops the class entry. Each method must
 * be pushed before its body is generated and popped after endMethod. A class must be the top of
 * currentClasses when makeClass is called, and the name, counter and compiler caches are static
 * and shared by every service in the process.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AccessorFnCompiler;
import com.welromex.ee.bytecode.BaseURICompiler;
import com.welromex.ee.bytecode.BooleanFnCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.ConcatCompiler;
import com.welromex.ee.bytecode.ContainsCompiler;
import com.welromex.ee.bytecode.CountCompiler;
import com.welromex.ee.bytecode.DateTimeConstructorCompiler;
import com.welromex.ee.bytecode.EmptyCompiler;
import com.welromex.ee.bytecode.ExistsCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.ForceCaseCompiler;
import com.welromex.ee.bytecode.GenerateIdCompiler;
import com.welromex.ee.bytecode.GeneratedCode;
import com.welromex.ee.bytecode.LastCompiler;
import com.welromex.ee.bytecode.LocalNameCompiler;
import com.welromex.ee.bytecode.MatchesCompiler;
import com.welromex.ee.bytecode.MinimaxCompiler;
import com.welromex.ee.bytecode.NameCompiler;
import com.welromex.ee.bytecode.NamespaceUriFnCompiler;
import com.welromex.ee.bytecode.NodeNameFnCompiler;
import com.welromex.ee.bytecode.NormalizeSpaceCompiler;
import com.welromex.ee.bytecode.NotFnCompiler;
import com.welromex.ee.bytecode.NumberFnCompiler;
import com.welromex.ee.bytecode.PositionCompiler;
import com.welromex.ee.bytecode.QNameFnCompiler;
import com.welromex.ee.bytecode.RootFunctionCompiler;
import com.welromex.ee.bytecode.RoundingCompiler;
import com.welromex.ee.bytecode.StartsWithCompiler;
import com.welromex.ee.bytecode.StringFnCompiler;
import com.welromex.ee.bytecode.StringJoinCompiler;
import com.welromex.ee.bytecode.StringLengthCompiler;
import com.welromex.ee.bytecode.SubstringAfterCompiler;
import com.welromex.ee.bytecode.SubstringBeforeCompiler;
import com.welromex.ee.bytecode.SubstringCompiler;
import com.welromex.ee.bytecode.SumCompiler;
import com.welromex.ee.bytecode.TranslateCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidatorCompiler;
import com.welromex.ee.schema.UserAtomicType;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.IdentityComparable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;

public class CompilerService implements ICompilerService{

    /**
     * Source of the feature flags read in the constructor, of the logger used on failure and of
     * the class loader created in makeClass.
     */
    private Configuration config;
    /**
     * COMPUTE_FRAMES lets ASM compute the stack map frames. Debug mode keeps only COMPUTE_MAXS, so
     * a class with bad frames reaches the verifier rather than failing inside ASM.
     */
    private int flags = ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES;

    /**
     * The top entry is the method whose body is being emitted. getCurrentGenerator,
     * generateGetContext and generateGetReceiver all read it, so calls made with this stack empty
     * fail in Stack.peek.
     */
    private Stack<GeneratedMethodInfo> currentMethods = new Stack<GeneratedMethodInfo>();
    /**
     * The top entry is the class under construction. makeClass pops it on success, and the failure
     * paths of the two compile methods pop it before returning.
     */
    private Stack<GeneratedClassInfo> currentClasses = new Stack<GeneratedClassInfo>();
    /**
     * Created lazily by the first makeClass call and reused for every later class that this
     * service loads.
     */
    private ClassLoader myClassLoader = null;
    /**
     * Overwritten in the constructor by the configured maximum; compared with the shared
     * classCounter in checkMaxClassesLimit.
     */
    private int maxClasses = 10000;
    /**
     * Shared by all services and incremented on every checkMaxClassesLimit call, including
     * attempts that later fail, so the limit counts attempts, not loaded classes.
     */
    private static int classCounter = 0;
    
    private int hostLanguage;                    // XPATH, XQUERY, XSLT, or XMLSCHEMA
    /**
     * Helper methods that compileToByteCode emits into the class being built, one per expression
     * key; registering the same expression again replaces the earlier entry.
     */
    private HashMap<Expression,GeneratedExpression> addMethods = new
								HashMap<Expression,
									GeneratedExpression>(); 

    public static int tracePoint = 0;

    /**
     * Shared by all services; supplies the unique suffix of generated class names and of static
     * field names.
     */
    private static int sequenceNumber = 0;

    /**
     * Set by either the debug feature or the display feature, whereas debugByteCode and the output
     * directory are set only by the debug feature.
     */
    private boolean displayByteCode;
    private boolean debugByteCode;
    private String debugByteCodeDirectory;
    /**
     * Reset to -1 whenever pushNewMethodInfo starts a method, so line tracking starts fresh in
     * each generated method.
     */
    public int mostRecentLineNumber = -1;

	/**
	 * Cache of expression compilers, keyed by simple class name
	 */
	private static ConcurrentHashMap<String, ExpressionCompiler> expressionCompilers = new ConcurrentHashMap<String, ExpressionCompiler>();


    /**
     * Reads the bytecode features once; the flags, the display and debug switches and the class
     * limit are then fixed for the life of this service.
     */
    public CompilerService(
            Configuration config, int hostLanguage) {
        this.config = config;
        this.hostLanguage = hostLanguage;
        if (config.getBooleanProperty("http://saxon.sf.net/feature/debugByteCode")) {
            // Debug mode also turns on display and sets a directory, so trace output goes to files
            // named after the class instead of to standard output.
            flags = ClassWriter.COMPUTE_MAXS;
            displayByteCode = true;
            debugByteCode = true;
            debugByteCodeDirectory = (String)config.getConfigurationProperty("http://saxon.sf.net/feature/debugByteCodeDir");
            if (debugByteCodeDirectory == null) {
                debugByteCodeDirectory = "saxonByteCode";
            }
        }
        if (config.getBooleanProperty("http://saxon.sf.net/feature/displayByteCode")) {
            displayByteCode = true;
        }
        // The configuration must supply an Integer for this property, because the cast result is
        // unboxed into an int field.
        maxClasses = (Integer)config.getConfigurationProperty("http://saxon.sf.net/feature/maxCompiledClasses");
    }

	/**
	 * Determine whether the type is a language "primitive" type
	 * 
	 * @param targetType
	 *            the atomic type
	 * @return true if the type is one of the primitive atomic types
	 */
	public static boolean isLanguagePrimitiveType(AtomicType targetType) {
		// Only the type's own fingerprint is tested, so a type derived from one of the listed
		// types returns false.
		int prim = targetType.getFingerprint();
		return prim == StandardNames.XS_STRING || prim == 514 || prim == StandardNames.XS_DOUBLE
				|| prim == StandardNames.XS_FLOAT || prim == StandardNames.XS_UNTYPED_ATOMIC
				|| prim == StandardNames.XS_INTEGER;
	}

    public boolean isDisplayByteCode() {
        return displayByteCode;
    }

    public boolean isDebugByteCode() {
        return debugByteCode;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    /**
     * Opens the trace output for one class. In debug mode it appends to a file in the debug
     * directory, creating the directory if needed; otherwise, or when the file cannot be opened,
     * it writes to standard output.
     */
    public PrintWriter createPrintWriter(String filename) {
        if (debugByteCodeDirectory != null) {
            File dir = new File(debugByteCodeDirectory);
            dir.mkdirs();
            File file = new File(dir, filename);
            PrintWriter writer = null;
                try {
                    // The FileWriter is opened in append mode, so a second trace under the same
                    // file name is added after the first rather than replacing it.
                    writer = new PrintWriter(new FileWriter(file, true));
                } catch (IOException e) {
                    writer = new PrintWriter(System.out);
                }
            return writer;
        } else {
            return new PrintWriter(System.out);
        }
    }

	/**
	 * Named ExpressionCompiler as stated. This method will search for and
	 * instantiate an ExpressionCompiler from the specified class name,
	 * caching the instance for later requests.
	 * 
	 * @param name
	 *            The simple class name of the compiler we are looking for,
	 *            without the package.
	 * @return an instance of the named ExpressionCompiler.
	 */
	public ExpressionCompiler getNamedExpressionCompiler(String name) {
		// The cache is static and therefore shared by all services in the process. A compiler is
		// created by class name within the bytecode package.
		ExpressionCompiler ec = expressionCompilers.get(name);
		if (ec == null) {
			try {
				// The compiler is created by the configuration from its full class name; a failure
				// is turned into an unchecked AssertionError, so the caller sees no checked
				// exception.
				ec = (ExpressionCompiler) config.getInstance("com.welromex.ee.bytecode." + name, null);
				// Two threads that miss at once may each create an instance; the later put simply
				// replaces the earlier one in the cache.
				expressionCompilers.put(name, ec);
			} catch (XPathException e) {
				throw new AssertionError(e);
			}
		}
		return ec;
	}

	/**
	 * Registers a helper method that compileToByteCode emits at the end of the current class
	 * through the compiler's generateMethod; it has to be called while that class is being built.
	 */
	public void addNewMethod(ExpressionCompiler ec, Expression e) 
	{
		addMethods.put(e, new GeneratedExpression(ec, e));
	}
	/**
	 * Pairs an expression with the compiler that will write its helper method; instances are held
	 * only in addMethods.
	 */
	public class GeneratedExpression {
		ExpressionCompiler exprCompiler;
		Expression expr;
		public GeneratedExpression(ExpressionCompiler ec, Expression e)
		{
			exprCompiler = ec;
			expr = e;
		}
		public ExpressionCompiler getExpressionCompiler()
		{
			return exprCompiler;
		}
		public Expression getExpression()
		{
			return expr;
		}
	}

    /**
     * Leaves one sequence value on the operand stack. Variable references are delegated, the empty
     * literal becomes the EmptySequence instance, other literals become static constants, and
     * multi-item expressions are iterated and then materialised into a SequenceExtent. Single-item
     * expressions are evaluated as an item.
     */
    public void compileToSequence(Expression expression) throws CannotCompileException {

            Generator ga = getCurrentGenerator();
            // Fetched up front because the optional-item branch below needs it to create and place
            // a label.
            GeneratedMethodInfo methodInfo = getCurrentMethod();
            if (expression instanceof VariableReference) {
                VariableReferenceCompiler.compileToSequence(this, (VariableReference)expression);
            } else if (expression instanceof Literal) {
                if (Literal.isEmptySequence(expression)) {
                    ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                } else {
                    // A non-empty literal value is held in a static field of the generated class
                    // and loaded from there, not rebuilt each time the method runs.
                    ExpressionCompiler.allocateStatic(this, ((Literal)expression).getValue());
                }
            } else if (Cardinality.allowsMany(expression.getCardinality())) {
                compileToIterator(expression);
                ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
            } else {
                compileToItem(expression);
                // When the item may be absent, a null result is replaced by the empty sequence.
                // Stack trace: [item] → dup → [item,item]; ifNonNull pops one and jumps, leaving
                // [item]; otherwise pop leaves [] and the EmptySequence instance is pushed, so
                // both paths end with one value.
                if (Cardinality.allowsZero(expression.getCardinality())) {
                    LabelInfo nonNull = methodInfo.newLabel("nonNull");
                    ga.dup();
                    ga.ifNonNull(nonNull.label());
                    ga.pop();
                    ga.invokeStaticMethod(EmptySequence.class, "getInstance");
                    methodInfo.placeLabel(nonNull);
                }
            }
        }

    /**
     * Describes one static constant of a generated class: the field name, the declared field type
     * and the value that makeClass assigns after loading.
     */
    public static class StaticVariableInfo {
        public String name;
        public Class classVar;
        public Object object;
    }

    /**
     * Entry of cClassMap: the expression name and, in object, the Class recorded for that
     * expression.
     */
    public static class StaticSubClasses {
        public String name;
        public Object object;
    }

    /**
     * Per-service map from expression to the class compiled for it, compared through
     * ObjectIdentityWrapper rather than by plain equals.
     */
    public HashMap<ObjectIdentityWrapper, StaticSubClasses> cClassMap = new HashMap<ObjectIdentityWrapper, StaticSubClasses>();
    private static int verifyErrors;

    static {
        expressionCompilers.put("ExistsCompiler", new ExistsCompiler());
        expressionCompilers.put("StringJoinCompiler", new StringJoinCompiler());
        expressionCompilers.put("RoundingCompiler", new RoundingCompiler());
        expressionCompilers.put("StringFnCompiler", new StringFnCompiler());
        expressionCompilers.put("ConcatCompiler", new ConcatCompiler());
        expressionCompilers.put("PositionCompiler", new PositionCompiler());
        expressionCompilers.put("LastCompiler", new LastCompiler());
        expressionCompilers.put("StartsWithCompiler", new StartsWithCompiler());
        expressionCompilers.put("AccessorFnCompiler", new AccessorFnCompiler());
        expressionCompilers.put("NameCompiler", new NameCompiler());
        expressionCompilers.put("LocalNameCompiler", new LocalNameCompiler());
        expressionCompilers.put("ContainsCompiler", new ContainsCompiler());
        expressionCompilers.put("ForceCaseCompiler", new ForceCaseCompiler());
        expressionCompilers.put("SubstringCompiler", new SubstringCompiler());
        expressionCompilers.put("StringLengthCompiler", new StringLengthCompiler());
        expressionCompilers.put("EmptyCompiler", new EmptyCompiler());
        expressionCompilers.put("CountCompiler", new CountCompiler());
        expressionCompilers.put("BooleanFnCompiler", new BooleanFnCompiler());
        expressionCompilers.put("NumberFnCompiler", new NumberFnCompiler());
        expressionCompilers.put("NormalizeSpaceCompiler", new NormalizeSpaceCompiler());
        expressionCompilers.put("NamespaceUriFnCompiler", new NamespaceUriFnCompiler());
        expressionCompilers.put("SubstringBeforeCompiler", new SubstringBeforeCompiler());
        expressionCompilers.put("NotFnCompiler", new NotFnCompiler());
        expressionCompilers.put("TranslateCompiler", new TranslateCompiler());
        expressionCompilers.put("MinimaxCompiler", new MinimaxCompiler());
        expressionCompilers.put("GenerateIdCompiler", new GenerateIdCompiler());
        expressionCompilers.put("NodeNameFnCompiler", new NodeNameFnCompiler());
        expressionCompilers.put("RootFunctionCompiler", new RootFunctionCompiler());
        expressionCompilers.put("MatchesCompiler", new MatchesCompiler());
        expressionCompilers.put("SumCompiler", new SumCompiler());
        expressionCompilers.put("BaseURICompiler", new BaseURICompiler());
        expressionCompilers.put("DateTimeConstructorCompiler", new DateTimeConstructorCompiler());
        expressionCompilers.put("QNameFnCompiler", new QNameFnCompiler());
        expressionCompilers.put("SubstringAfterCompiler", new SubstringAfterCompiler());
        verifyErrors = 0;
    }

    /**
     * Returns null when no class has been recorded for an equal key; equality follows
     * ObjectIdentityWrapper.
     */
    public Class getCompiledClass(Expression expr) {
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        if (cClassMap.get(oiw) != null)
            return (Class) cClassMap.get(oiw).object;
        else
            return null;
    }

    /**
     * Stores the class under a new wrapper for the expression; a later call for an equal
     * expression replaces the earlier entry.
     */
    public void setCompiledClass(Expression expr, Class clss) {
        StaticSubClasses staticSubClass = new StaticSubClasses();
        staticSubClass.name = expr.getExpressionName();
        staticSubClass.object = clss;
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        cClassMap.put(oiw, staticSubClass);
    }

    /**
     * Map key that compares IdentityComparable objects by isIdentical and identityHashCode and all
     * other objects by equals and hashCode. Both objects must be of the same runtime class, and
     * the wrapped object must not be null, since hashCode and equals call methods on it.
     */
    private static class ObjectIdentityWrapper {
        private Object theObject;

        public ObjectIdentityWrapper(Object obj) {
            theObject = obj;
        }

        public Object getObject() {
            return theObject;
        }

        public int hashCode() {
            // Must agree with equals: objects that isIdentical reports as identical have to return
            // the same identityHashCode, or the maps that use this key would miss them.
            if (theObject instanceof IdentityComparable) {
                return ((IdentityComparable) theObject).identityHashCode();
            } else {
                return theObject.hashCode();
            }
        }

        public boolean equals(Object o2) {
            if (o2 instanceof ObjectIdentityWrapper) {
                ObjectIdentityWrapper oiw2 = (ObjectIdentityWrapper) o2;
                // Objects of different runtime classes are never equal here, even when their
                // values would compare equal.
                if (oiw2.theObject.getClass() == this.theObject.getClass()) {
                    if (this.theObject instanceof IdentityComparable) {
                        if (!((IdentityComparable) oiw2.theObject).isIdentical((IdentityComparable) this.theObject)) {
                            return false;
                        } else {
                            // Identical atomic values of the same class still count as different
                            // when their item types differ, so each keeps its own entry.
                            if (this.theObject instanceof AtomicValue) {
                                // Compare the type in case one is an untypedAtomic type
                                return ((AtomicValue) this.theObject).getItemType().equals(((AtomicValue) oiw2.theObject).getItemType());
                            } else {
                                return true;
                            }
                        }
                    } else {
                        return oiw2.theObject.equals(this.theObject);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Per-class build state. staticVarsMap collects the constants that makeClass declares as
     * public static fields and then assigns.
     */
    public static class GeneratedClassInfo {

        String className;
        Class superclass;
        ClassWriter cw;
        HashMap<ObjectIdentityWrapper, StaticVariableInfo> staticVarsMap = new HashMap<ObjectIdentityWrapper, StaticVariableInfo>();

        public String getClassName() {
            return className;
        }

        public ClassWriter getClassWriter() {
            return cw;
        }

        public Class getSuperclass() {
            return superclass;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setSuperClass(Class superclass) {
            this.superclass = superclass;
        }

        public void setClassWriter(ClassWriter cw) {
            this.cw = cw;
        }

        /**
         * Builds a JVM type descriptor from the dotted name, e.g. "a.b.C" becomes "La/b/C;";
         * generated names such as "EE_x_71" become "LEE_x_71;".
         */
        public String getTypeDescriptor() {
            final StringBuilder newBuffer = new StringBuilder("L");

            for (int i = 0; i < className.length(); i++) {
                final char c = className.charAt(i);
                newBuffer.append(c == '.' ? '/' : c);

            }

            newBuffer.append(';');

            return newBuffer.toString();
        }

    }

    /**
     * Returns the value before incrementing, so the first call in the process returns 0 and the
     * next returns 1.
     */
    public static int getUniqueNumber() {
        return sequenceNumber++;
    }

    /**
     * Expects the new receiver on the operand stack and installs it in the context. The first
     * time, the context's current receiver is first saved into a local and its position pushed, so
     * popReceiverInfo can restore it. After the call the receiver positions end [old, new], or
     * [..., new] when a receiver was already recorded.
     */
    public void pushNewReceiverInfo(Generator ga) {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        int newReceiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
        if (!methodInfo.isSequenceReceiverInitialized()) {
            int oldReceiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
            generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            ga.storeLocal(oldReceiverPosition);
            methodInfo.pushSequenceReceiverInfo(oldReceiverPosition);
        }
        // This store pops the receiver that the caller left on the stack; the receiver is then
        // reloaded from the local to call setReceiver.
        ga.storeLocal(newReceiverPosition);
        generateGetContext();
        ga.loadLocal(newReceiverPosition);
        ga.invokeInstanceMethod(XPathContext.class, "setReceiver", SequenceReceiver.class);
        methodInfo.pushSequenceReceiverInfo(newReceiverPosition);
    }

    /**
     * Reverses pushNewReceiverInfo: it drops the new receiver's position, then restores the
     * position now on top into the context with setReceiver.
     */
    public void popReceiverInfo() {
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        methodInfo.popSequenceReceiverInfo();
        generateGetContext();
        Generator ga = methodInfo.currentGenerator;
        ga.loadLocal(methodInfo.getSequenceReceiverPosition());
        ga.invokeInstanceMethod(XPathContext.class, "setReceiver", SequenceReceiver.class);
        // When the method info reports its receiver as uninitialised, the entry saved by the first
        // branch of pushNewReceiverInfo is popped as well, so the two pushes of that branch are
        // undone together.
        if (!methodInfo.isSequenceReceiverInitialized()) {
            methodInfo.popSequenceReceiverInfo();
        }
    }

    /**
     * Starts a method: it records the generator and the context location and pushes the info so
     * later calls target this method. When the context is an argument, code at the method start
     * copies the context's receiver into a local, which generateGetReceiver then loads directly.
     */
    public void pushNewMethodInfo(Generator ga, boolean contextIsArgument, int contextVariablePosition) {
        mostRecentLineNumber = -1;
        GeneratedMethodInfo methodInfo = new GeneratedMethodInfo();
        methodInfo.currentGenerator = ga;
        methodInfo.debug = isDebugByteCode();
        methodInfo.pushContextVariableInfo(contextVariablePosition, contextIsArgument);
        currentMethods.push(methodInfo);
        if (contextIsArgument) {
            ga.loadArg(contextVariablePosition);
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            int receiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
            ga.storeLocal(receiverPosition);
            currentMethods.peek().pushSequenceReceiverInfo(receiverPosition);
        }
    }

    /**
     * Expects an XPathContext on the operand stack and stores it in the context variable of the
     * current method. With holdReceiverAsLocal, a duplicate is kept to call getReceiver once and
     * cache the result; otherwise -1 is recorded, so generateGetReceiver fetches the receiver from
     * the context on each use.
     */
    public void initNewMethod(Generator ga, boolean holdReceiverAsLocal) {
        GeneratedMethodInfo info = currentMethods.peek();
        if (holdReceiverAsLocal) {
            ga.dup();
            ga.storeLocal(info.getContextVariablePosition());
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            int receiverPosition = ga.newLocal(SequenceReceiver.class);
            ga.storeLocal(receiverPosition);
            info.pushSequenceReceiverInfo(receiverPosition);
        } else {
            ga.storeLocal(info.getContextVariablePosition());
            info.pushSequenceReceiverInfo(-1);
        }
    }

    /**
     * Must come before any method of the class is generated, because allocateStaticVariableInfo
     * and makeClass work on the top of currentClasses.
     */
    public void pushNewClassInfo(String className, Class superclass, ClassWriter cw) {
        GeneratedClassInfo generatedClassInfo = new GeneratedClassInfo();
        generatedClassInfo.setClassWriter(cw);
        generatedClassInfo.setSuperClass(superclass);
        generatedClassInfo.setClassName(className);
        currentClasses.push(generatedClassInfo);
    }

    /**
     * Returns the live stack itself, so a caller that pushes or pops changes what this service
     * treats as the current method.
     */
    public Stack<GeneratedMethodInfo> getCurrentMethods() {
        return currentMethods;
    }
    /**
     * Returns null when no method is being generated, whereas getCurrentGenerator fails in that
     * state.
     */
    public GeneratedMethodInfo getCurrentMethod() {
        if (currentMethods.isEmpty()) {
            return null;
        }
            GeneratedMethodInfo m = currentMethods.peek();
            if (m.getCurrentGenerator() != getCurrentGenerator()) {
            throw new AssertionError("Generator mismatch");
}
            return m;

    }

    /**
     * Throws EmptyStackException from Stack.peek when no class is being built.
     */
    public GeneratedClassInfo getCurrentClass() {
        return currentClasses.peek();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Builds one class extending GeneratedCode for the expression, with a method for each bit set
     * in evaluationModes and, where absent, iterate or evaluateItem derived from the methods that
     * were generated. It returns null when generation fails, so the caller can keep evaluating the
     * expression without the compiled code.
     */
    public CompiledExpression compileToByteCode(final Expression expr, final String objectName, int evaluationModes)
    throws CannotCompileException {
        try {
        	// Counts this attempt against the class limit before any bytecode is written.
        	checkMaxClassesLimit();
            final ClassWriter cw = new ClassWriter(flags);
            ClassVisitor cv = cw;
            // Example: objectName "my template" with unique number 7 and hash 12345 gives
            // "EE_mytemplate_712345". Masking with 0x7fffffff clears the sign bit, so a negative
            // hash of -5 contributes 2147483643 and never a minus sign.
            final String className = "EE_" + makeValidJavaName(objectName) + "_" + getUniqueNumber() + (expr.hashCode() & 0x7fffffff);

            // When display is on, the trace visitor sits in front of the writer, so everything
            // visited through cv is both printed and written to cw.
            cv = makeAnnotatedTraceClassVisitor(cv, className);
            cw.visitSource(expr.getLocation().getSystemId(), null);
            // The superclass named here must match GeneratedCode.class passed to pushNewClassInfo
            // and the class used in the constructor's super call below.
            cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/GeneratedCode", new String[0]);
            pushNewClassInfo(className, GeneratedCode.class, cw);

            // The generated no-argument constructor only calls GeneratedCode's constructor;
            // newInstance later depends on it being public.
            Method m = Method.getMethod("void <init> ()");
            Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
            ExpressionCompiler.visitLineNumber(this, ga, expr);
            ga.loadThis();
            ga.invokeConstructor(Type.getType(GeneratedCode.class), m);
            ga.returnValue();
            ga.endMethod();

            // iterate mode
            if ((evaluationModes & Expression.ITERATE_METHOD) != 0) {
                // The context is argument 0, so pushNewMethodInfo is told the context is an
                // argument at position 0.
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);
                try {
                    compileToIterator(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();
                try {
                ga.endMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                    throw e;
                }
                // Checks the labels of the finished method and removes it from currentMethods.
                popCurrentMethodInfo();
            }



            // evaluateItem mode
            if ((evaluationModes & Expression.EVALUATE_METHOD) != 0) {
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);
                try {
                    compileToItem(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();
                try {
                ga.endMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                    throw e;
                }
                popCurrentMethodInfo();
                // Without a requested iterate method, one is generated that calls this class's
                // evaluateItem and wraps the item with SingletonIterator.makeIterator, so iterate
                // is present whenever evaluateItem is.
                if ((evaluationModes & Expression.ITERATE_METHOD) == 0) {
                    m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                    ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                    pushNewMethodInfo(ga, true, 0);
                    ga.loadThis();
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                    ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                    ga.returnValue();
                    try {
                    ga.endMethod();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println("*** end method failed");
                        throw e;
                    }
                    popCurrentMethodInfo();
                }
            }

            // effective boolean value mode
            if (evaluationModes == 32) {
                m = Method.getMethod("boolean effectiveBooleanValue(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);
                try {
                    compileToBoolean(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();
                try {
                ga.endMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                    throw e;
                }
                popCurrentMethodInfo();
                // The item and its iterator are derived from the boolean only for a single boolean value;
                // for any other expression GeneratedCode evaluates them from the original expression.
                if (expr.getItemType() == BuiltInAtomicType.BOOLEAN && expr.getCardinality() == StaticProperty.EXACTLY_ONE) {
                // evaluateItem is generated as effectiveBooleanValue boxed by BooleanValue.get,
                // e.g. true becomes the boolean item true.
                m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", XPathContext.class);
                ga.invokeStaticMethod(BooleanValue.class, "get", Boolean.TYPE);
                ga.returnValue();
                try {
                ga.endMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                    throw e;
                }
                popCurrentMethodInfo();
                // iterate then wraps that evaluateItem result in a singleton iterator, the same
                // way as in the item mode above.
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                ga.returnValue();
                try {
                ga.endMethod();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                    throw e;
                }                
                popCurrentMethodInfo();
                }
            }


            // push (process) mode
            if ((evaluationModes & Expression.PROCESS_METHOD) != 0) {
		        m = Method.getMethod("void process(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
                pushNewMethodInfo(ga, true, 0);

                // The line number is recorded before the body, so errors raised in process report
                // the expression's line.
                ExpressionCompiler.visitLineNumber(this, ga, expr);
                try {
                    compileToPush(expr);
                } catch (CannotCompileException e) {
                    handleCodeGeneratorException(objectName, e);
                    currentMethods.pop();
                    currentClasses.pop();
                    return null;
                }
                ga.returnValue();
                // Unlike the other modes, endMethod here is not wrapped; a failure goes straight
                // to the catch clauses below.
                ga.endMethod();
                popCurrentMethodInfo();
            }

			// Helper methods registered through addNewMethod are emitted into this class after the
			// mode methods, one for each expression, and are then cleared.
			for (GeneratedExpression ge : addMethods.values()) {
				// The class visitor is passed on, so helper methods also pass through the trace
				// visitor when display is on.
				ge.getExpressionCompiler().generateMethod(this, ge.getExpression(), cv);
			}
			// Cleared so helper methods of this class are not emitted again into the next class
			// this service builds.
			addMethods.clear();
            cv.visitEnd();
			
            // Verification runs on the finished writer before the class is loaded, so bad bytecode
            // is reported under objectName.
            ExpressionCompiler.verify(cw, objectName, isDebugByteCode());
            // makeClass adds the static fields, loads the class, assigns the constants and pops
            // this class from currentClasses.
            final Class generated = makeClass(cw, className);

            GeneratedCode gc;
            try {
                gc = (GeneratedCode)generated.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            // The instance gets the configuration before it is wrapped, so the generated methods
            // can reach it at run time.
            gc.setConfiguration(config);
            final CompiledExpression compiledExpression = new CompiledExpression(expr, gc);
            compiledExpression.setClassName(className);
            return compiledExpression;

        } catch (final UnsupportedOperationException e) {
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        } catch (VerifyError e) {
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        } catch (IllegalStateException e) {
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        } catch (ClassFormatError e) {
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        } catch (RuntimeException e) {
            // Only this handler prints the failure unconditionally; the others report only in
            // debug mode or when timing is enabled.
            System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
            e.printStackTrace(System.err);
            handleCodeGeneratorException(objectName, e);
            currentClasses.pop();
            return null;
        }
    }

    /**
     * Reports a failed compilation without rethrowing: to standard error with a stack trace in
     * debug mode, as a logger warning when timing is on, and not at all otherwise.
     */
    private void handleCodeGeneratorException(String objectName, Exception e) {
        if (isDebugByteCode()) {
            System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
            e.printStackTrace(System.err);
        } else if (config.isTiming()) {
            config.getLogger()
                    .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                    ") - using interpreter");
        }
    }

    private void handleCodeGeneratorException(String objectName, Error e) {
        // With Java assertions enabled, this line throws AssertionError before anything is
        // reported; without them the method behaves like the Exception overload.
        assert false;
        if (isDebugByteCode()) {
            System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
            e.printStackTrace(System.err);
        } else if (config.isTiming()) {
            config.getLogger()
                    .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                    ") - using interpreter");
        }
    }


    /**
     * The compiler is chosen from the expression as passed, but for a ByteCodeCandidate the code
     * is generated from its base expression. The same split between lookup and compiled expression
     * holds for the other compileTo methods below.
     */
    public void compileToIterator(final Expression expr) throws CannotCompileException{
        final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToIterator(this, e);
    }

    public void compileToPush(final Expression expr) throws CannotCompileException{
        final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToPush(this, e);
    }

    public void compileToItem(final Expression expr) throws CannotCompileException{
        final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToItem(this, e);
    }

	public void compileToBoolean(final Expression expr)
			throws CannotCompileException {
        final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
		comp.compileToBoolean(this, e);
	}

	/**
	 * compiles an expression to produce a native value of a given primitive
	 * type T as appropriate to the expression.
	 */
	public void compileToPrimitive(final Expression expr, final Class c)
			throws CannotCompileException {
		final ExpressionCompiler comp = getExpressionCompiler(expr);
		Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
		comp.compileToPrimitive(this, e, c, null);
	}

    /**
     * Compiler selection lives in ExpressionCompilerMap; this service passes itself so the map can
     * use its state.
     */
    private ExpressionCompiler getExpressionCompiler(Expression expr) throws CannotCompileException {
                return (ExpressionCompilerMap.getExpressionCompiler(expr, this));
    }

    /**
     * True only when static integer bounds exist and both fit in an int. Example: bounds [0, 10]
     * give true, an upper bound of 2147483648 gives false, and an expression without bounds gives
     * false.
     */
    public boolean isInRangeForInt(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        return (bounds != null && bounds[0].compareTo(Integer.MIN_VALUE) >= 0 && bounds[1].compareTo(Integer.MAX_VALUE) <= 0);
    }

    /**
     * Same test against the long range; an expression without integer bounds returns false.
     */
    public boolean isInRangeForLong(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        return (bounds != null && bounds[0].compareTo(Long.MIN_VALUE) >= 0 && bounds[1].compareTo(Long.MAX_VALUE) <= 0);
    }

    /**
     * compiles an expression to produce a native value of a given primitive
     * type T as appropriate to the expression.
     */
    public void compileToPrimitive(final Expression expr, final Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
        comp.compileToPrimitive(this, e, requiredClass, onEmpty);
    }


	/**
	 * Hands loop generation to the expression's compiler, which calls back into bodyGen for the
	 * per-item code.
	 */
	public void compileToLoop(Expression expr, LoopBodyGenerator bodyGen) throws CannotCompileException{
		final ExpressionCompiler comp = getExpressionCompiler(expr);
        Expression e = expr;
        if (expr instanceof ByteCodeCandidate) {
            e = ((ByteCodeCandidate)expr).getBaseExpression();
        }
		comp.compileToLoop(this, e, bodyGen);
	}

    /**
     * Fails with EmptyStackException when no method is being generated; getCurrentMethod checks
     * for that first.
     */
    public Generator getCurrentGenerator() {
        return currentMethods.peek().currentGenerator;
    }

    /**
     * Labels are checked while the method is still on top, so the check applies to the method
     * being finished.
     */
    public void popCurrentMethodInfo() {
        currentMethods.peek().checkLabels();
        currentMethods.pop();
    }

    /**
     * Pushes the XPathContext from an argument slot or a local, depending on how pushNewMethodInfo
     * or initNewMethod recorded it.
     */
    public void generateGetContext() {
        GeneratedMethodInfo gci = currentMethods.peek();
        if (gci.isContextVariableAnArgument())
            getCurrentGenerator().loadArg(gci.getContextVariablePosition());
        else
            getCurrentGenerator().loadLocal(gci.getContextVariablePosition());
    }

    /**
     * A position of -1 means no receiver was cached in a local, so the receiver is fetched from
     * the context with getReceiver at each use.
     */
    public void generateGetReceiver() {
        GeneratedMethodInfo gci = currentMethods.peek();
        if (gci.getSequenceReceiverPosition() == -1) {
            generateGetContext();
            Generator ga = getCurrentGenerator();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
        } else {
            getCurrentGenerator().loadLocal(gci.getSequenceReceiverPosition());
        }
    }

    /**
     * Pushes, in the order of Callback.makeXPathException's parameters, the message, the error
     * code, the system id and line number (null and -1 without a locator) and the type-error flag,
     * then throws the returned exception.
     */
    public void generateDynamicError(String message, String errorCode, SourceLocator locator, boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        ga.push(message);
        ga.push(errorCode);
        if (locator != null) {
        ga.push(locator.getSystemId());
        ga.push(locator.getLineNumber());
        } else {
            ga.pushNull();
            ga.push(-1);
        }
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException", String.class, String.class, String.class, Integer.TYPE, Boolean.TYPE);
        ga.throwException();
    }

    /**
     * The builder must leave exactly one String, the message, on the operand stack, since it takes
     * the first parameter's place in the makeXPathException call.
     */
    public void generateParameterizedDynamicError(MessageBuilder builder, String errorCode, SourceLocator locator, boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        builder.generateErrorMessage();
        ga.push(errorCode);
        if (locator != null) {
        ga.push(locator.getSystemId());
        ga.push(locator.getLineNumber());
        } else {
            ga.pushNull();
            ga.push(-1);
        }
        ga.push(isTypeError);
        ga.invokeStaticMethod(Callback.class, "makeXPathException", String.class, String.class, String.class, Integer.TYPE, Boolean.TYPE);
        ga.throwException();
    }

    /**
     * Finishes, loads and initialises the class on top of currentClasses. Constants collected in
     * staticVarsMap become public static fields, which are assigned by reflection once the class
     * is loaded.
     */
    public Class makeClass(ClassWriter writer, String className) {
        ClassVisitor cv = writer;
        cv = makeAnnotatedTraceClassVisitor(cv, className);
        // The writer must belong to the class on top of currentClasses, because the fields and the
        // later pop are taken from that entry.
        if (!getCurrentClass().className.equals(className)) {
            throw new AssertionError(getCurrentClass().className + " != " + className);
        }
        for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
            // The field type is the class recorded in StaticVariableInfo, which
            // allocateStaticVariableInfo may have widened to a superclass.
            cv.visitField(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, staticVar.name, Type.getType(staticVar.classVar).getDescriptor(), null, null).visitEnd();
        }
        cv.visitEnd();

        byte b[] = writer.toByteArray();

        if (myClassLoader == null) {
            // The loader comes from the platform object and is then used as a
            // GeneratedClassLoader, so the platform must return that type.
            myClassLoader = Version.platform.makeClassLoader(config, getClass());
        }
        try {
            ((GeneratedClassLoader)myClassLoader).registerClass(className, b);
            Class myClass = myClassLoader.loadClass(className);
            // The instance is discarded; creating it initialises the class before the static
            // fields are assigned.
            myClass.newInstance();



            for (StaticVariableInfo staticVar : getCurrentClass().staticVarsMap.values()) {
                try {
                    Field f = myClass.getField(staticVar.name);
                    // The fields are public static, so getField finds them and set takes null as
                    // the target object.
                    f.set(null, staticVar.object);
                } catch (NoSuchFieldException ex) {
                    // A missing field prints its name and the class bytes read as UTF-8 text
                    // before failing.
                    System.out.println(staticVar.name + " NoSuchException error");
                    System.out.println(new String(b, "UTF-8"));
                    throw new AssertionError(ex);
                }
            }
            // Popped only once loading and field assignment succeed; any exception above is
            // wrapped in an AssertionError instead.
            currentClasses.pop();
            return myClass;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the existing entry when an equal value, per ObjectIdentityWrapper, was already
     * allocated in the current class, so each constant gets one field per class. Otherwise it
     * registers a new field named from the value's simple class name.
     */
    public StaticVariableInfo allocateStaticVariableInfo(Object value) {
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(value);
        if (getCurrentClass().staticVarsMap.get(oiw) != null) {
            return getCurrentClass().staticVarsMap.get(oiw);
        }

        String name = value.getClass().getSimpleName();
        // Array names lose their "[]": a String[] value gets a name like "nString42", a Literal
        // value a name like "nLiteral43".
        if (value.getClass().getSimpleName().endsWith("[]")) {
            name = "n" + name.substring(0, name.length()-2) + getUniqueNumber();
        } else {
            name = "n" + name  + getUniqueNumber();
        }

        StaticVariableInfo staticVariableInfo = new StaticVariableInfo();
        staticVariableInfo.name = name;
        Class staticClass = value.getClass();
        // Climbs past classes whose full name starts with "gen_", so the field is declared with
        // the first superclass whose name does not; e.g. a value of gen_X extending Y gets a field
        // of type Y.
        while (staticClass.getName().startsWith("gen_")) {
            staticClass = staticClass.getSuperclass();
        }
        staticVariableInfo.classVar = staticClass;
        staticVariableInfo.object = value;
        getCurrentClass().staticVarsMap.put(oiw, staticVariableInfo);

        return staticVariableInfo;
    }
    
    /**
     * Append to a string, while ensuring the result is still a valid java name.
     */
    private void appendJavaName(String local, FastStringBuffer sb) {
        for (int i=0; i<local.length(); i++) {
            char c = local.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
            	// '/' maps to "_Slash_" and any other non-identifier character to '_'; e.g.
            	// "a/b-c" becomes "a_Slash_b_c".
            	if( c == '/' )
            		sb.append("_Slash_");
            	else
            		sb.append('_');
            } else {
                sb.append(c);
            }
        }
    }
    /**
     * Return a legal java name for the string.
     * No attempt is made to ensure uniqueness.
     */
    public String makeValidJavaName(String name) {
        // Spaces are removed first, so "my template" becomes "mytemplate" rather than
        // "my_template".
        name = name.replaceAll(" ", "");
       
        // Limit the length of the generated class name to 256 characters
        if (name.length() > 256) {
            name = name.substring(0, 256);        	
        }   

        FastStringBuffer sb = new FastStringBuffer(name.length());
        appendJavaName(name, sb);

        return sb.toString();
    }

    /**
     * Returns cv unchanged unless display is on; otherwise it wraps cv so every visit is both
     * printed to className.txt (or to standard output) and forwarded to cv.
     */
    public ClassVisitor makeAnnotatedTraceClassVisitor(ClassVisitor cv, String className) {
        if (isDisplayByteCode()) {
            PrintWriter pw = createPrintWriter(className + ".txt");
            cv = new TraceClassVisitor(cv, pw);
        }
        return cv;
    }

	/**
	 * Builds a class extending AtomicTypeValidator whose validate(CharSequence) body is written by
	 * AtomicTypeValidatorCompiler, then loads it and returns a new instance. It returns null when
	 * generation fails and, outside debug mode, turns other runtime failures into
	 * CannotCompileException.
	 */
	public AtomicTypeValidator compileAtomicValidator(UserAtomicType type, ConversionRules rules) throws CannotCompileException {
    	checkMaxClassesLimit();
        String objectName;
		// Anonymous types have no type name, so their description is used to name the class.
		if (type.isAnonymousType()) {
		    objectName = type.getDescription();
		} else {
		    objectName = type.getTypeName().getDisplayName();
		}
        try {
            final ClassWriter cw = new ClassWriter(flags);
            ClassVisitor cv = cw;
            // Unlike expression classes, no hash is appended; the unique number alone keeps the
            // names apart.
            final String className = "TYPE_" + makeValidJavaName(objectName) + "_" + getUniqueNumber();
            cv = makeAnnotatedTraceClassVisitor(cv, className);
            
            cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/simtype/AtomicTypeValidator", new String[0]);
            pushNewClassInfo(className, GeneratedCode.class, cw);

            Method m = Method.getMethod("void <init> ()");
            Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
            ga.loadThis();
            // The super call goes to AtomicTypeValidator's no-argument constructor, matching the
            // superclass declared above.
            ga.invokeConstructor(Type.getType(AtomicTypeValidator.class), m);
            ga.returnValue();
            ga.endMethod();

            m = Method.getMethod("net.sf.saxon.type.ValidationFailure validate(java.lang.CharSequence)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
            // The context flag is false, so no receiver local is created at the start of validate.
            pushNewMethodInfo(ga, false, 0);
            
            try {
                AtomicTypeValidatorCompiler compiler = new AtomicTypeValidatorCompiler(type);
                compiler.compileAtomicValidator(this, rules);
            } catch (CannotCompileException e) {
                handleCodeGeneratorException(objectName, e);
                currentMethods.pop();
                currentClasses.pop();
                return null;
            }
            ga.returnValue();
            try {
                ga.endMethod();
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
                throw e;
            }
            popCurrentMethodInfo();

            cv.visitEnd();
            ExpressionCompiler.verify(cw, objectName, isDebugByteCode());
            final Class generated = makeClass(cw, className);

            AtomicTypeValidator validator;
            try {
                validator = (AtomicTypeValidator)generated.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
            return validator;
        } catch (UnsupportedOperationException e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                        ") - using interpreter");
            }
            System.err.println("Warning: Bytecode generation failed for " + objectName + ": " + e.getMessage());
            currentClasses.pop();
            return null;
        } catch (VerifyError e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                        ") - using interpreter");
            }
            System.err.println("Warning: Bytecode generation failed for " + objectName + ": " + e.getMessage());
            currentClasses.pop();
            return null;
        } catch (IllegalStateException e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                        ") - using interpreter");
            }
            System.err.println("Warning: Bytecode generation failed for " + objectName + ": " + e.getMessage());
            currentClasses.pop();
            return null;
        } catch (ClassFormatError e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                        ") - using interpreter");
            }
            System.err.println("Warning: Bytecode generation failed for " + objectName + ": " + e.getMessage());
            currentClasses.pop();
            return null;
         } catch (RuntimeException e) {
            if (isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getLogger()
                        .warning("Cannot compile " + objectName + "(" + e.getMessage() +
                        ") - using interpreter");
            }
            System.err.println("Warning: Bytecode generation failed for " + objectName + ": " + e.getMessage());
            currentClasses.pop();
            throw new CannotCompileException();
        }
	}

    
    /**
     * Compares the counter's value before incrementing. With maxClasses 10000 the calls seeing 0
     * through 10000 pass (10001 calls) and the next throws; the counter keeps rising after that,
     * so every later call throws as well.
     */
    public void checkMaxClassesLimit() throws CannotCompileException {
    	if( classCounter++ > maxClasses )
    		throw new CannotCompileException("Too many compiled classes", true );
    }

}
