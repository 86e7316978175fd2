package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

/**
 * Library module whose functions and global variables are copied into each module that imports it.
 */
public class QueryLibraryImpl extends QueryLibrary {

    /**
     * Create a QueryLibrary
     *
     * @param env the static context to be used for compiling expressions in the module
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error is detected
     */
    public QueryLibraryImpl(StaticQueryContext env) throws XPathException {
        super(env);
    }

    /**
     * Import functions and global variables from the query library into an importing module
     *
     * @param importer the module that imports the library module
     * @throws net.sf.saxon.trans.XPathException
     *          if a static (compile time) error is detected
     */

    @Override
    public void link(QueryModule importer) throws XPathException {
        // Functions go into the importer's top-level module, so they are visible across the whole
        // query and not only in the importing module.
        XQueryFunctionLibrary lib = getGlobalFunctionLibrary();
        Iterator<XQueryFunction> iter = lib.getFunctionDefinitions();

        while (iter.hasNext()) {
            XQueryFunction fn = iter.next();
            importer.getTopLevelModule()
                    .getGlobalFunctionLibrary()
                    .declareFunction(fn);
        }

        // Each library variable gets a new declaration owned by the importer's package data. It
        // keeps its kind (param or variable), shares the select expression and links back to the
        // library variable.
        for (GlobalVariable libvar : getGlobalVariables()) {
            GlobalVariable newvar = libvar instanceof GlobalParam ? new GlobalParam() : new GlobalVariable();
            newvar.setPackageData(importer.getPackageData());
            newvar.setVariableQName(libvar.getVariableQName());
            newvar.setRequiredType(libvar.getRequiredType());
            newvar.setSelectExpression(libvar.getSelectExpression());
            newvar.setLineNumber(libvar.getLineNumber());
            newvar.setSystemId(libvar.getSystemId());
            newvar.setOriginalVariable(libvar);
            importer.declareVariable(newvar);
        }
    }

}
