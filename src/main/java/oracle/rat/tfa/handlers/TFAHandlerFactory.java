/*
 * Resolves a profile member to the fully qualified name of a handler class in
 * oracle.rat.tfa.handlers, checking each candidate with Class.forName through ClassVerifier. The
 * explicit mapping is tried first. Failing that, a name built from the command id is tried. Null
 * comes back when neither candidate resolves or when both inputs are null.
 */
package oracle.rat.tfa.handlers;

import oracle.rat.tfa.util.Output;

public class TFAHandlerFactory {
  public static class ClassVerifier {
    /**
     * Class.forName also initializes the class it finds; only ClassNotFoundException yields false,
     * and other loading errors propagate to the caller.
     */
    public static boolean exists(String classname) {
      try {
        Class.forName(classname);
        return true;
      } catch (ClassNotFoundException e) {
        return false;
      }
    }
  }

  
  /**
   * Returns a class name string, not an instance.
   */
  public static String getHandler(String profMemberCommandId,
      String profMemberCmdMapping) {
    String dirHandlers = "oracle.rat.tfa.handlers.";

    String handler = "";
    Output.printTrace("TFAHandlerFactory: Get handler (" + profMemberCommandId
        + "," + profMemberCmdMapping + ")", 3);

    if (profMemberCommandId == null && profMemberCmdMapping == null) {
      Output
          .printTrace(
              "TFAHandlerFactory: Returning null-> profMemberCommandId & profMemberCmdMapping are null.",
              3);
      return null;
    }
    
    if (profMemberCmdMapping != null) {
      handler = dirHandlers + profMemberCmdMapping;
      if (ClassVerifier.exists(handler)) {
        return handler;
      }
      
      if (profMemberCommandId == null) {
        Output.printTrace(
            "TFAHandlerFactory: Returning null-> profMemberCommandId is null.",
            3);
        return null;
      }

      // Capitalizes only the first character and lower-cases the rest, so pdb or PDB both become
      // PdbHandler; an empty id throws StringIndexOutOfBoundsException from substring.
      handler = dirHandlers
          + profMemberCommandId.substring(0, 1).toUpperCase()
          + profMemberCommandId.substring(1).toLowerCase() + "Handler";
      if (ClassVerifier.exists(handler)) {
        Output
            .printTrace("TFAHandlerFactory: Returning -> " + handler, 3);
        return handler;
      }
      Output.printTrace(
          "TFAHandlerFactory: Returning null-> " + handler + " does not exist.", 3);
      return null;
    }
    
    // Reached only when the mapping is null; this branch builds the same capitalized id plus
    // Handler name as above.
    if (profMemberCommandId != null) {
      handler = dirHandlers
        + profMemberCommandId.substring(0, 1).toUpperCase()
        + profMemberCommandId.substring(1).toLowerCase() + "Handler";
      if ( ClassVerifier.exists(handler)) {
        Output
            .printTrace("TFAHandlerFactory: Returning -> " + handler, 3);
        return handler;
      }
      
      if (profMemberCommandId == null) {
        Output.printTrace(
            "TFAHandlerFactory: Returning null-> " + handler + " does not exist.", 3);
        return null;
      }
    }

    return null;
  }

}
