/*
 * Parses an adapter's JavaScript with Rhino and collects the names under which its top-level
 * statements define functions. It then compares the adapter's procedure names against that set and
 * throws AdapterParserException at the first gap.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.integration.model.Adapter;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;

/**
 * Checks the JavaScript of an adapter before it is compiled: it must parse, and each procedure
 * of the descriptor must be a function at its top level (declared, or assigned to a name).
 */
public class AdapterJsValidator {

	public static void validate(Adapter adapter, String javaScript) {
		// The name appears only in error messages; an adapter named Orders gives Orders-impl.js.
		String fileName = adapter.getName() + "-impl.js";
		AstRoot root;
		try {
			root = new Parser(new CompilerEnvirons()).parse(javaScript, fileName, 1);
		} catch (EvaluatorException e) {
			throw new AdapterParserException(String.format("%1$s line %2$d: %3$s", fileName, e.lineNumber(), e.details()), e);
		}
		Set<String> functions = new HashSet<String>();
		// Iterating the root visits only top-level statements, so nested functions do not count.
		// var f = function(){} and f = function(){} count under f, while obj.f = function(){} does
		// not, as its target is not a plain name.
		for (Node node : root) {
			if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
				functions.add(((FunctionNode) node).getFunctionName().getIdentifier());
			} else if (node instanceof VariableDeclaration) {
				for (VariableInitializer variable : ((VariableDeclaration) node).getVariables()) {
					addIfFunction(functions, variable.getTarget(), variable.getInitializer());
				}
			} else if (node instanceof ExpressionStatement && ((ExpressionStatement) node).getExpression() instanceof Assignment) {
				Assignment assignment = (Assignment) ((ExpressionStatement) node).getExpression();
				addIfFunction(functions, assignment.getLeft(), assignment.getRight());
			}
		}
		// Only names are compared, not parameters; the check follows the map's key order and stops
		// at the first miss.
		for (String procedure : adapter.getProcedures().keySet()) {
			if (!functions.contains(procedure)) {
				throw new AdapterParserException(String.format("Procedure '%1$s' has no function in %2$s", procedure, fileName));
			}
		}
	}

	private static void addIfFunction(Set<String> functions, Node target, Node value) {
		if (target instanceof Name && value instanceof FunctionNode) {
			functions.add(((Name) target).getIdentifier());
		}
	}
}
