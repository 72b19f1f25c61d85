package talvodor.Communication;

import talvodor.Common.TalvodorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Provides functionality for mapping between class names.
 */
public class CommunicationClassMapping
{
	
	/**
	 * String representing array qualifiers.
	 */
	public static final String ARRAY_BRACKETS = "[]"; 
	
	
	/** Error message used when same class mapping is defined twice. */
	private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping";
	
	
	/**
	 * Internal counter for finding ClassNames with Class.forName().
	 */
	private static int __ForNameCounter = 0;
	
	

	/** Local collection of class mappings. */
	private static ArrayList<ClassMapping> __classMappings;
	
	
	/**
	 * List of class names dealt with as simple types.
	 */
	private static ArrayList<String> __simpleTypes;
	
	
	/** HashTable for holding names to classes mappings. */
	 private static Hashtable<String, Class> __NameToClassMap;
	
	/**
	 * Simple types pass through both name lookups unchanged. Primitive and boxed names differ
	 * ("long" versus "java.lang.Long"), so both forms are listed.
	 */
	static
	{
		__simpleTypes = new ArrayList<String>();
		
		__simpleTypes.add(String.class.getName());
		
		__simpleTypes.add(long.class.getName());
		__simpleTypes.add(short.class.getName());
		__simpleTypes.add(int.class.getName());
		__simpleTypes.add(byte.class.getName());
		__simpleTypes.add(double.class.getName());
		__simpleTypes.add(float.class.getName());
		__simpleTypes.add(Date.class.getName());
		__simpleTypes.add(BigDecimal.class.getName());
		__simpleTypes.add(char.class.getName());
		__simpleTypes.add(boolean.class.getName());
		
		__simpleTypes.add(Long.class.getName());
		__simpleTypes.add(Short.class.getName());
		__simpleTypes.add(Integer.class.getName());
		__simpleTypes.add(Byte.class.getName());
		__simpleTypes.add(Double.class.getName());
		__simpleTypes.add(Float.class.getName());
		__simpleTypes.add(Character.class.getName());
		__simpleTypes.add(Boolean.class.getName());
		
		__classMappings = new ArrayList<ClassMapping>();
		// A duplicate here is only logged, so class loading still succeeds and the mappings added
		// before it remain.
		try
		{
			AddClassMapping("dalmetix.ATAStatus", "DalmeTix.ATAStatus");
			AddClassMapping("dalmetix.ATARegisters", "DalmeTix.ATARegisters");
			AddClassMapping("dalmetix.Enums.IDERegister", "DalmeTix.IDERegister");
			AddClassMapping("dalmetix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation");
			AddClassMapping("dalmetix.Enums.DataDirection", "DalmeTix.DataDirection");
			AddClassMapping("dalmetix.Enums.ATAResult", "DalmeTix.ATAResult");
			AddClassMapping("dalmetix.Enums.FillType", "DalmeTix.FillType");
			AddClassMapping("dalmetix.Enums.HashType", "NetFSTools.HashType");
			AddClassMapping("dalmetix.Enums.MediaScanType", "DalmeTix.MediaScanType");
			AddClassMapping("dalmetix.Enums.IOMode", "DalmeTix.IOMode");
		}
		catch (CommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
		
		 __NameToClassMap = new Hashtable<String, Class>();
	}
	
	
	
	
	/**
	 * Adds a mapping; throws if either name is already mapped.
	 * @param serverName
	 * @param clientName
	 * @throws CommunicationException
	 */
	public static void AddClassMapping(String serverName, String clientName) throws CommunicationException
	{
		// Each new name is checked against both sides of every mapping. No name is ever a server
		// name in one pair and a client name in another, which keeps lookups in either direction
		// unambiguous.
		for (ClassMapping classMapping : __classMappings)
		{
			if (classMapping.HostName().equals(serverName)||  classMapping.RemoteName().equals(serverName))
				{ throw new CommunicationException(MAPPING_ERROR_MESSAGE+" - '"+serverName +"'"); } // Server name already mapped
			
			if (classMapping.RemoteName().equals(clientName) ||  classMapping.HostName().equals(clientName) )
				{ throw new CommunicationException(MAPPING_ERROR_MESSAGE+" - '"+clientName +"'"); } // Client name already mapped
		}
		
		ClassMapping newMapping = new ClassMapping(serverName, clientName); 
		
		__classMappings.add(newMapping);
	}
	
	
	
	/**
	 * Get mapped server-side class name.
	 * @param clientClassName client-side class name of which mapping is to be found
	 * @return mapped server-side class name
	 */
	public static String GetServerClassName(String clientClassName)
	{
		if ((clientClassName == null) || (clientClassName.length() == 0) )
			{ throw new IllegalArgumentException("clientClassName"); }
		
		// An unmapped client name comes back unchanged, unlike GetClientClassName, which returns
		// null.
		String result = clientClassName;
		
		if (IsSimpleType(clientClassName))
		{ 
			result = clientClassName;
			return result;
		}
			
		// Only one array level is mapped: "X[]" becomes "Y[]", but "X[][]" matches nothing and
		// comes back as is.
		for (ClassMapping classMapping : __classMappings)
		{
			if (classMapping.RemoteName().equals(clientClassName) )
			{
				result = classMapping.HostName();
				break;
			}
			else // Array
			{
				String arrayClassName = classMapping.RemoteName() + ARRAY_BRACKETS;
				if (arrayClassName.equals(clientClassName))
				{
					result = classMapping.HostName() + ARRAY_BRACKETS;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Get mapped client-side class name.
	 * @param serverClassName server-side class name of which mapping is to be found
	 * @return mapped client-side class name
	 * @throws IllegalArgumentException
	 */
	public static String GetClientClassName(String serverClassName) 
	{
		
		if ((serverClassName == null) || (serverClassName.length() == 0))
			{ throw new IllegalArgumentException("serverClassName"); }
		
		// Stays null when no mapping matches.
		String result = null;
		
		// Simple types and one-level arrays of them map to themselves.
		if (IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName))
		{ 
			result = serverClassName;
			return result;
		}
		
		
		for (ClassMapping classMapping : __classMappings)
		{
			if (classMapping.HostName().equals(serverClassName) )
			{
				result = classMapping.RemoteName();
				break;
			}
			else // Array...
			{
				String arrayClassName = classMapping.HostName() + ARRAY_BRACKETS;
				if (arrayClassName.equals(serverClassName))
				{
					result = classMapping.RemoteName() + ARRAY_BRACKETS;
					break;
				}
			}
		}
		
		return result;
	}

	
	
	/**
	 * Checks for mapping by client-side class name.
	 * @param clientClassName client-side class name of which mapping is to be found
	 * @return true if mapping exists
	 */
	public static boolean HasClientClassName(String clientClassName) 
	{
		if ((clientClassName == null) || (clientClassName.length() == 0))
			{ throw new IllegalArgumentException("clientClassName"); }
		
		// Simple types and arrays of them count as mapped without consulting the list.
		if (!IsSimpleType(clientClassName) && !IsArrayOfSimpleType(clientClassName))
		{
			for (ClassMapping classMapping : __classMappings)
			{
				String arrayClassMapping = classMapping.RemoteName() + ARRAY_BRACKETS;
				if (classMapping.RemoteName().equals(clientClassName) || arrayClassMapping.equals(clientClassName))
				{
					return true;
				}
			}
			
			return false;
		}
		else // Is simple type including array of simple type
			{ return true; }
	}
	
	
	
	/**
	 * Checks for mapping by server-side class name.
	 * @param serverClassName server-side class name of which mapping is to be found
	 * @return true if mapping exists
	 */
	public static boolean HasServerClassName(String serverClassName) 
	{
		if ((serverClassName == null) || (serverClassName.length() == 0) )
			{ throw new IllegalArgumentException("serverClassName"); }
		
		if (!IsSimpleType(serverClassName) && !IsArrayOfSimpleType(serverClassName))
		{
			for (ClassMapping classMapping : __classMappings)
			{
				String arrayClassMapping = classMapping.HostName() + ARRAY_BRACKETS;
				if (classMapping.HostName().equals(serverClassName) || arrayClassMapping.equals(serverClassName))
				{
					return true;
				}
			}
			
			return false;
		}
		else // Is simple type including array of simple type
			{ return true; }
	}
	
	
	
	/**
	 * Only Number subclasses count here. String, Date, Character and Boolean do not, nor primitive
	 * classes such as int.class, unlike the name-based overload.
	 */
	public static boolean IsSimpleType(Class type)
	{
		if (type == null)
			{ throw new IllegalArgumentException("type"); }
		
		return Number.class.isAssignableFrom(type);
	}

	
	
	public static boolean IsSimpleType(String typeName)
	{
		if ((typeName == null) || (typeName.length() == 0))
			{ throw new IllegalArgumentException("typeName"); }
		
		return CommunicationClassMapping.__simpleTypes.contains(typeName);
	}
	
	
	
	
	/**
	 * Strips exactly one "[]": "int[]" checks "int" and is true, while "int[][]" checks "int[]"
	 * and is false.
	 */
	public static boolean IsArrayOfSimpleType(String typeName)
	{
		if ((typeName == null) || (typeName.length() == 0))
			{ throw new IllegalArgumentException("typeName"); }
		
		if (!typeName.endsWith(ARRAY_BRACKETS))
			{ return false; }
		
		typeName = typeName.substring(0, typeName.length() - 2);
		
		
		return IsSimpleType(typeName);
	}
	
	
	
	/**
	 * Primitive classes fail the first test, since Object is not assignable from them. Arrays,
	 * simple-type names, strings and enums are excluded too.
	 */
	public static boolean IsObjectType(Class type) 
	{
		if (type == null)
			{ throw new IllegalArgumentException("type"); }

		return (Object.class.isAssignableFrom(type)) && (!type.isArray()) 
							&& (! IsSimpleType(type.getName())) 
							&& (! String.class.isAssignableFrom(type))
							&& (! Enum.class.isAssignableFrom(type));
	}
	
	
	/**
	 * Find server-side Class by client-side name.
	 * @param clientClassName 
	 * @return server side Class object
	 * @throws ClassNotFoundException
	 */
	public static Class GetServerClass(String clientClassName) throws ClassNotFoundException
	{
		if ((clientClassName == null) || (clientClassName.length() == 0))
			{ throw new IllegalArgumentException("clientClassName"); }
		
		Class result = null;
		
		// Array names are resolved to their element class
		if ((clientClassName != null) && (clientClassName.endsWith(CommunicationClassMapping.ARRAY_BRACKETS)))
		{
			// Only one bracket pair is removed, so the returned Class is the element type of a
			// one-level array.
			clientClassName = clientClassName.substring(0, clientClassName.length() - 2);
		}
		
		String className = GetServerClassName(clientClassName);
		
		// Simple-type names pass through unmapped, and Class.forName cannot load a primitive name
		// such as "int"; it throws ClassNotFoundException.
		result = Class.forName(className);
		
		return result;
	}
}
