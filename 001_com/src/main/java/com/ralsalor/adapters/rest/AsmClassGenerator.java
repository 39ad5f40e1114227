/*
 * Builds in memory, with ASM, the bytecode of a JAX-RS resource class JSAdapterRestWrapper mapped
 * at "/", with a public no-argument constructor and, for each procedure, a GET and a POST method
 * at "/procName". Both methods forward the adapter name, the procedure name and a "params" string
 * to JSAdapterInvoker.invokeAdapter. Each method carries an OAuthSecurity annotation whose scope
 * is the procedure's security-test realm names joined by spaces, or enabled=false when there are
 * none. The caller writes the bytes to the relative path from getFileName.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.integration.model.Procedure;

import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class AsmClassGenerator implements Opcodes {

	private static final String OAUTH_SECURITY_ANNOTATION_NAME = "Lcom/ralsalor/core/auth/OAuthSecurity;";

	private static final String PACKAGE = "com/ralsalor/adapters/rest/";

	private static final String CLASS_NAME = "JSAdapterRestWrapper";

	private static final String SEP = "/";
	
	/**
	 * Dotted form of PACKAGE plus CLASS_NAME; it must stay in step with those constants.
	 */
	public static String getAdapterWrapperClassName() {
		return "com.ralsalor.adapters.rest.JSAdapterRestWrapper";
	}
	
	/**
	 * Slash-separated path relative to a class root:
	 * "com/ralsalor/adapters/rest/JSAdapterRestWrapper.class".
	 */
	public static String getFileName() {
		return PACKAGE + CLASS_NAME + ".class";
	}
	
	public static byte[] generateRestWrapperClass(String adapterName, Map<String, Procedure> procedures, LoginConfigurationService loginConfigService) {

		// With flag 0, ASM computes neither stack sizes nor frames, so every method passes its own
		// visitMaxs and the POST method writes its own stack map frame.
		ClassWriter classWriter = new ClassWriter(0);
		classWriter.visit(V1_6, ACC_PUBLIC + ACC_SUPER, PACKAGE + CLASS_NAME, null, "java/lang/Object", null);

		AnnotationVisitor annotationVisitor = classWriter.visitAnnotation("Ljavax/ws/rs/Path;", true);
		annotationVisitor.visit("value", SEP);
		annotationVisitor.visitEnd();

		MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		methodVisitor.visitCode();
		methodVisitor.visitVarInsn(ALOAD, 0);
		methodVisitor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
		methodVisitor.visitInsn(RETURN);
		// Stack depth 1 for loading this, and one local slot for this.
		methodVisitor.visitMaxs(1, 1);
		methodVisitor.visitEnd();
		
		// Each procedure yields two methods, procName+"Get" and procName+"Post", in the map's key
		// order.
		for (String procName : procedures.keySet()) {
			StringBuilder realmNames = new StringBuilder("");
			Procedure procedure = procedures.get(procName);
			// getProtectedResource must not return null here; a null security test leaves the
			// realm string empty, which later turns security off for both methods.
			SecurityTestArray secArr = procedure.getProtectedResource().getSecurityTest();
			if (secArr != null) {
				for (Iterator<SecurityEntry> iterator = secArr.iterator(); iterator.hasNext();) {
					SecurityEntry entry = iterator.next();
					// Names are joined with single spaces: entries "devicebound" and
					// "unauthenticateduser" give "devicebound unauthenticateduser".
					if (realmNames.toString().equals("")) {
						realmNames.append(entry.getName());
					} else {
						realmNames.append(" ").append(entry.getName());
					}
					
				}
			}
			generateGetMethod(classWriter, adapterName, procName, realmNames.toString(), procedure.getSecurityTest());
			generatePostMethod(classWriter, adapterName, procName, realmNames.toString(), procedure.getSecurityTest());
		}


		classWriter.visitEnd();
		return classWriter.toByteArray();
	}

	/*
	 * Generate the following:
	 * 
   * @GET
	 * @Produces("application/json")
	 * @Path("/getSecretData")
	 * @OAuthSecurity(scope = "devicebound unauthenticateduser")
  	 * public Response getSecretDataGet(@QueryParam("params") String params) {
    	 * 		 String procedure = "getSecretData";
    	 * 		 String adapter = "WeatherAdapter";
    	 * 		 return JSAdapterInvoker.invokeAdapter(adapter, procedure, params);
	 * }
	 */
	private static void generateGetMethod(ClassWriter classWriter, String adapterName, String procName, String realmNames, String securityTest) {

		// One String parameter returning a Response; slot 0 holds this and slot 1 the query
		// parameter.
		MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, procName + "Get", "(Ljava/lang/String;)Ljavax/ws/rs/core/Response;", null, null);

		AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation("Ljavax/ws/rs/GET;", true);
		annotationVisitor.visitEnd();

		addProducesAnnotation(methodVisitor, "application/json");

		addPathAnnotation(methodVisitor, procName);

		addSecurityAnnotation(realmNames, securityTest, methodVisitor);

		// Parameter index 0 is the first declared parameter; this is not counted.
		addParameterAnnotation(methodVisitor, "Ljavax/ws/rs/QueryParam;", 0, "params");

		methodVisitor.visitCode();
		// Procedure and adapter names go to slots 2 and 3, then adapter, procedure and params are
		// pushed in the order invokeAdapter declares, hence stack 3 and four local slots.
		methodVisitor.visitLdcInsn(procName);
		methodVisitor.visitVarInsn(ASTORE, 2);
		methodVisitor.visitLdcInsn(adapterName);
		methodVisitor.visitVarInsn(ASTORE, 3);
		methodVisitor.visitVarInsn(ALOAD, 3);
		methodVisitor.visitVarInsn(ALOAD, 2);
		methodVisitor.visitVarInsn(ALOAD, 1);
		methodVisitor.visitMethodInsn(INVOKESTATIC, "com/ralsalor/adapters/rest/JSAdapterInvoker", "invokeAdapter",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljavax/ws/rs/core/Response;");
		methodVisitor.visitInsn(ARETURN);
		methodVisitor.visitMaxs(3, 4);
		methodVisitor.visitEnd();
	}

	/**
	 * index counts declared parameters from 0, excluding this.
	 */
	private static void addParameterAnnotation(MethodVisitor methodVisitor, String annotation, int index, String parameterName) {
		AnnotationVisitor annotationVisitor = methodVisitor.visitParameterAnnotation(index, annotation, true);
		annotationVisitor.visit("value", parameterName);
		annotationVisitor.visitEnd();
	}

	private static void addProducesAnnotation(MethodVisitor methodVisitor, String mediaType) {
		AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation("Ljavax/ws/rs/Produces;", true);
		// Produces takes an array, so the single media type is visited as an unnamed array
		// element.
		AnnotationVisitor avisitor1 = annotationVisitor.visitArray("value");
		avisitor1.visit(null, mediaType);
		avisitor1.visitEnd();
		annotationVisitor.visitEnd();
	}

	private static void addPathAnnotation(MethodVisitor methodVisitor, String procName) {
		AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation("Ljavax/ws/rs/Path;", true);
		// Prefixes a slash, so "getSecretData" maps to "/getSecretData" below the class-level "/".
		annotationVisitor.visit("value", "/" + procName);
		annotationVisitor.visitEnd();
	}

	private static void addConsumesAnnotation(MethodVisitor methodVisitor) {
		AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation("Ljavax/ws/rs/Consumes;", true);
		AnnotationVisitor av1 = annotationVisitor.visitArray("value");
		// Accepts any request media type, so a POST with a form body or any other body reaches the
		// method.
		av1.visit(null, "*/*");
		av1.visitEnd();
		annotationVisitor.visitEnd();
	}

	private static void addSecurityAnnotation(String realmNames, String securityTest, MethodVisitor methodVisitor) {
		// A blank or whitespace-only realm string disables OAuth on the method; otherwise the
		// string becomes its scope unchanged.
		if(realmNames.trim().length() == 0) {
			AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation(OAUTH_SECURITY_ANNOTATION_NAME, true);
			annotationVisitor.visit("enabled", false);
			annotationVisitor.visitEnd();
		} else {
			AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation(OAUTH_SECURITY_ANNOTATION_NAME, true);
			annotationVisitor.visit("scope", realmNames);
			annotationVisitor.visitEnd();
		}
	}

	/*
	 * Generates the following:
	 * 
   * @POST
 	 * @Produces("application/json")
 	 * @Path("/getSecretData")
 	 * @Consumes("*\/*")
 	 * @OAuthSecurity(scope = "devicebound unauthenticateduser")
 	 * public Response getSecretDataPost(@FormParam("params") String formparams, @QueryParam("params") String params) {
 	 *   String method = "getSecretData";
 	 *   String adapter = "WeatherAdapter";
 	 *   if (formparams == null) {
 	 *   	 formparams = params;
 	 *   }
 	 *   return JSAdapterInvoker.invokeAdapter(adapter, method, formparams);
   }
	 */
	private static void generatePostMethod(ClassWriter classWriter, String adapterName, String procName, String realmNames, String securityTest) {

		// Two String parameters: slot 1 is the form value and slot 2 the query value; slots 3 and
		// 4 hold the procedure and adapter names.
		MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC, procName + "Post", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/ws/rs/core/Response;", null, null);

		AnnotationVisitor annotationVisitor = methodVisitor.visitAnnotation("Ljavax/ws/rs/POST;", true);
		annotationVisitor.visitEnd();

		addProducesAnnotation(methodVisitor, "application/json");

		addPathAnnotation(methodVisitor, procName);

		addConsumesAnnotation(methodVisitor);

		addSecurityAnnotation(realmNames, securityTest, methodVisitor);

		// two parameters to handle: FormParam and QueryParam
		addParameterAnnotation(methodVisitor, "Ljavax/ws/rs/FormParam;", 0, "params");
		addParameterAnnotation(methodVisitor, "Ljavax/ws/rs/QueryParam;", 1, "params");

		methodVisitor.visitCode();
		methodVisitor.visitLdcInsn(procName);
		methodVisitor.visitVarInsn(ASTORE, 3);
		methodVisitor.visitLdcInsn(adapterName);
		methodVisitor.visitVarInsn(ASTORE, 4);

		// If the form value is null, the query value replaces it, so a POST may send params in the
		// body or in the URL.
		methodVisitor.visitVarInsn(ALOAD, 1);
		Label l0 = new Label();
		methodVisitor.visitJumpInsn(IFNONNULL, l0);
		methodVisitor.visitVarInsn(ALOAD, 2);
		methodVisitor.visitVarInsn(ASTORE, 1);
		methodVisitor.visitLabel(l0);
		// Jump target frame: declares the two String locals in slots 3 and 4 appended after the
		// parameters, as required at a branch target.
		methodVisitor.visitFrame(F_APPEND, 2, new Object[] {"java/lang/String", "java/lang/String"}, 0, null);
		methodVisitor.visitVarInsn(ALOAD, 4);
		methodVisitor.visitVarInsn(ALOAD, 3);
		methodVisitor.visitVarInsn(ALOAD, 1);
		methodVisitor.visitMethodInsn(INVOKESTATIC, "com/ralsalor/adapters/rest/JSAdapterInvoker", "invokeAdapter",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljavax/ws/rs/core/Response;");
		methodVisitor.visitInsn(ARETURN);
		// Three stack slots for the call arguments and five locals: this, two parameters, two
		// names.
		methodVisitor.visitMaxs(3, 5);
		methodVisitor.visitEnd();
	}
}
