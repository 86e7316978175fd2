package com.welromex.ee.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Emits the code of one generated method. It adds to ASM's GeneratorAdapter calls that name
 * methods, fields and types by their Java classes (found by reflection) and branches to LabelInfo
 * labels.
 */
public class Generator extends GeneratorAdapter {

    /**
     * Start a method in a class being generated
     * @param access the access flags
     * @param method the name and descriptor of the method
     * @param throwsXPathException true if the method is declared to throw XPathException
     * @param cv the class visitor receiving the method
     */
    public Generator(int access, Method method, boolean throwsXPathException, ClassVisitor cv) {
        // The exception list becomes the method's throws clause and uses the slash-separated
        // internal class name. Null declares no checked exceptions.
        super(Opcodes.ASM9, cv.visitMethod(access, method.getName(), method.getDescriptor(), null,
                throwsXPathException ? new String[]{"net/sf/saxon/trans/XPathException"} : null),
                access, method.getName(), method.getDescriptor());
    }

    /**
     * Call a public static method
     * @param owner the class declaring or inheriting the method
     * @param name the method name
     * @param params the parameter classes
     */
    public void invokeStaticMethod(Class owner, String name, Class... params) {
        // getMethod finds only public methods, inherited ones included. The parameter classes must
        // match exactly.
        invokeStatic(Type.getType(owner), Method.getMethod(find(owner, name, params)));
    }

    /**
     * Call a public instance method on the object below the arguments on the stack
     * @param owner the class or interface declaring or inheriting the method
     * @param name the method name
     * @param params the parameter classes
     */
    public void invokeInstanceMethod(Class owner, String name, Class... params) {
        Method m = Method.getMethod(find(owner, name, params));
        // Interface methods need INVOKEINTERFACE. An INVOKEVIRTUAL on an interface owner fails
        // when the generated class is linked.
        if (owner.isInterface()) {
            invokeInterface(Type.getType(owner), m);
        } else {
            invokeVirtual(Type.getType(owner), m);
        }
    }

    private static java.lang.reflect.Method find(Class owner, String name, Class[] params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            // A missing method fails while the code is being generated, as an unchecked exception,
            // rather than when the generated code runs.
            throw new IllegalStateException("No method " + owner.getName() + "." + name, e);
        }
    }

    /**
     * Call a public constructor on the uninitialized object and arguments on the stack
     * @param owner the class
     * @param params the parameter classes
     */
    public void invokeConstructor(Class owner, Class... params) {
        try {
            // The caller must already have pushed the new object (usually NEW then DUP) and then
            // the arguments.
            invokeConstructor(Type.getType(owner), Method.getMethod(owner.getConstructor(params)));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No constructor of " + owner.getName(), e);
        }
    }

    /**
     * Push the value of a static field
     * @param owner the class holding the field
     * @param name the field name
     * @param type the declared class of the field
     */
    public void getStaticField(Class owner, String name, Class type) {
        getStatic(Type.getType(owner), name, Type.getType(type));
    }

    /**
     * Cast the object on the stack to a class
     * @param c the class
     */
    public void checkClass(Class c) {
        checkCast(Type.getType(c));
    }

    /**
     * Allocate a new local variable
     * @param c the class of its values
     * @return the local variable's number
     */
    public int newLocal(Class c) {
        // The number comes from the adapter's own local numbering. A long or double local takes
        // two slots.
        return newLocal(Type.getType(c));
    }

    /**
     * Push null
     */
    public void pushNull() {
        visitInsn(Opcodes.ACONST_NULL);
    }

    /**
     * Branch if the int on the stack is non-zero (true)
     * @param label the target
     */
    public void ifTrue(LabelInfo label) {
        // Pops an int and jumps when it is non-zero.
        ifZCmp(NE, label.label());
    }

    /**
     * Branch if the object on the stack is an instance of a class; the object is consumed
     * @param c the class
     * @param label the target
     */
    public void ifInstance(Class c, LabelInfo label) {
        instanceOf(Type.getType(c));
        // instanceOf pushes 1 or 0, and that value is consumed by the branch. Duplicate the object
        // first if it is still needed.
        ifZCmp(NE, label.label());
    }

    /**
     * Branch unconditionally
     * @param label the target
     */
    public void goTo(LabelInfo label) {
        // label() gives the ASM label, so this calls the adapter's goTo rather than recursing.
        goTo(label.label());
    }
}
