/*
 * Parses a provisioned-entity name into one of three kinds and keeps the group name for group
 * entries. parse is the only way to build an instance, and the fields never change afterwards.
 */
package com.ralsalor.core.auth.ext;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisionedEntity implements Serializable {
  
  private static final long serialVersionUID = 8620646195619881324L;

  public static enum Type {
    
    APPLICATION("^application$"),
    DEVICE("^device$"),
    /**
     * Patterns are anchored and case-sensitive; "group:sales" gives the group name "sales", and
     * "group:" gives an empty one.
     */
    GROUP("^group:(.*)$");
    
    private final Pattern pattern;
    
    private Type(final String regexp) {
      this.pattern = Pattern.compile(regexp);
    }
    
  }

  private final String fullName;
  private final Type type;
  private final String groupName;
  
  public static ProvisionedEntity parse(String fullName) {
    
    String groupName = null;
    
    // Types are tried in declaration order, and since the patterns cannot overlap at most one of
    // them matches.
    for (Type type : Type.values()) {
      final Matcher matcher = type.pattern.matcher(fullName);
      if (matcher.matches()) {
        if (type == Type.GROUP) {
          // the part after "group:"
          groupName = matcher.group(1);
        }
        return new ProvisionedEntity(fullName, type, groupName);
      }
    }
      
    // Reached for any other name, such as "Application" or "devices".
    throw new IllegalArgumentException();
    
  }
  
  private ProvisionedEntity(String fullName, Type type, String groupName) {
    this.fullName = fullName;
    this.type = type;
    this.groupName = groupName;
  }
  
  public String getFullName() {
    return fullName;
  }

  public Type getType() {
    return type;
  }

  public String getGroupName() {
    return groupName;
  }
  
}
