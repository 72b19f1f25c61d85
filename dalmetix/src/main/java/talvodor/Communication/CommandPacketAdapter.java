/*
 * Converts command packets to and from data packets by reflection, turning each argument into a
 * tree of DataValue nodes and back. On the way out, mapped object types, arrays and strings are
 * numbered from 1, so a repeat occurrence is sent as just its number with a null value. On the way
 * in, rebuilt objects are registered under that number, so repeats and cycles point at one
 * instance. Each public call clears the map its direction uses, while field lookups stay cached
 * for the life of the adapter.
 */
package talvodor.Communication;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;

public final class CommandPacketAdapter
{
	private static final String REMOTING_ENTITY_REQUISITE_TYPE_FIELD_NAME = "Type";
	private static final String REMOTING_ENTITY_REQUISITE_VALUE_FIELD_NAME = "Value";
	
	public CommandPacketAdapter()
	{
	}

	/**
	 * Cache key pairing a class with a field name; equals and hashCode both use the two parts, so
	 * keys built separately from the same class and name find the same cached Field.
	 */
	private final class TypeWithFieldName
	{
		private Class __Type;
		private String __Field;

		public TypeWithFieldName(Class type, String field)
		{
			__Type = type;
			__Field = field;
		}

		public String GetField()
		{
			return __Field;
		}

		public void SetField(String field)
		{
			__Field = field;
		}

		public Class GetType()
		{
			return __Type;
		}

		public void SetType(Class type)
		{
			__Type = type;
		}

		public int getHashCode()
		{
			int result = (__Type == null ? 0 : __Type.hashCode()) ^ (__Field == null ? 0 : __Field.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof TypeWithFieldName))
				return false;

			TypeWithFieldName other = (TypeWithFieldName) obj;
			return (__Type == null ? other.__Type == null : __Type.equals(other.__Type))
					&& (__Field == null ? other.__Field == null : __Field.equals(other.__Field));
		}

		@Override
		public int hashCode()
		{
			return getHashCode();
		}
	}
	
	private Hashtable<Object, Integer> __ObjectToReferenceIdMap = new Hashtable<Object, Integer>();
	/**
	 * Filled while one incoming packet is read and cleared at its start, so ids from earlier
	 * packets never resolve.
	 */
	private Hashtable<Integer, Object> __ReferenceIdToObjectMap = new Hashtable<Integer, Object>();
	/**
	 * Both caches persist across packets, so each class is reflected on only once per adapter.
	 */
	private Hashtable<TypeWithFieldName, Field> __TypeWithFieldNameToFieldMap = new Hashtable<TypeWithFieldName, Field>();
	private Hashtable<Class, Field[]> __ClassToFieldsMap = new Hashtable<Class, Field[]>();
	
	/**
	 * Set to 1 for each outgoing packet, leaving 0 to mean a value with no reference.
	 */
	private int __currentReferenceId;

	/**
	 * Rebuilds one value. A positive id already in the map returns the earlier instance, which is
	 * how a back-reference sent with a null value resolves. Otherwise a null value gives null,
	 * mapped object types are created and filled field by field, arrays element by element, enums
	 * are looked up by constant name, and anything else passes through unchanged.
	 */
	private Object TransformFromDataValue(DataValue dataValue) throws ClassNotFoundException, InstantiationException, IllegalAccessException, CommunicationException
	{
		Object result = null;
		Class type = dataValue.GetType();
		
		//return the already created object instead of new one
		if (dataValue.GetReferenceId() > 0)
		{
			result = __ReferenceIdToObjectMap.get(dataValue.GetReferenceId());
			if (result != null)
				return result;
		}
		if (dataValue.GetValue() == null)
			return null;
		
		if (CommunicationClassMapping.IsObjectType(type))
		{
			Class objectType = dataValue.GetType();
			// Needs a no-argument constructor reachable by reflection; otherwise the exception
			// propagates and becomes a CommunicationException in TransformToCommandPacket.
			result = objectType.newInstance();
						
			DataValue[] dataValues = CastToDataValues(dataValue);
			if (dataValues != null)
			{
				// Registered before its fields are filled, so a field that refers back to this
				// object gets this instance rather than a new one.
				if (dataValue.GetReferenceId() > 0)
					__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
				
				for (DataValue childDataValue : dataValues) 
				{
					CreateObjectProperty(result, objectType, childDataValue);
				}
			}
		}
		else if (type.isArray())
		{
			Class objectType = dataValue.GetType().getComponentType();			
			DataValue[] dataValues = CastToDataValues(dataValue);
			
			Object array = Array.newInstance(objectType, dataValues.length);
			__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), array);			
			
			for (int i = 0; i < dataValues.length; i++)
			{
				DataValue childDataValue = dataValues[i];
				Object childObject = TransformFromDataValue(childDataValue);
				Array.set(array, i, childObject);
			}	
			
			result = array;
		}
		else if (String.class.isAssignableFrom(type))
		{
			result = dataValue.GetValue();
			__ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
		}
		else if (Enum.class.isAssignableFrom(type))
		{			
			result = Enum.valueOf(type, dataValue.GetValue().toString()); //value is a string representation of the corresponding enum constant
		}
		else
		{
			result = dataValue.GetValue();
		}

		return result;
	}

	/**
	 * Looks the field up by name on the exact class; getDeclaredField sees only that class's own
	 * fields, not inherited ones. The found field is made accessible once and then cached by class
	 * and name.
	 */
	private Field GetField(Class objectType, DataValue childDataValue)throws SecurityException, NoSuchFieldException
	{
		Field result = null;
		String fieldName = childDataValue.GetName();

		TypeWithFieldName typeWithField = new TypeWithFieldName(objectType, fieldName);
		result = __TypeWithFieldNameToFieldMap.get(typeWithField);
		if (result == null)
		{
			result = objectType.getDeclaredField(fieldName);
			result.setAccessible(true);
			__TypeWithFieldNameToFieldMap.put(typeWithField, result);
		}

		return result;
	}
	
	private void CreateObjectProperty(Object parentObject, Class objectType, DataValue childDataValue) throws CommunicationException,  
			InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		Field field = null;
		
		try
		{
			field = GetField(objectType, childDataValue);
		}
		catch (SecurityException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
		catch (NoSuchFieldException ex)
		{
			TalvodorLogger.WriteError(ex);
		}

		// The failed lookup was only logged above; here it becomes a CommunicationException naming
		// the field and the class.
		if (field == null)
			throw new CommunicationException(String.format("Field '%s' not found in '%s'", childDataValue.GetName(), objectType.getCanonicalName()));

		Object childObj = TransformFromDataValue(childDataValue);
		
		field.set(parentObject, childObj);
	}
		
	private DataValue[] CastToDataValues(DataValue dataValue)
	{
		DataValue[] dataValues = (DataValue[])dataValue.GetValue();
		return dataValues;
	}

	// Summary:
	// Increases the current __referenceId.
	//
	// Remarks:
	// When the next reference occurs, the __referenceId will be used as the __referenceId reference value in order to __referenceId the referenced object.
	// The reference value is necessary for the object cyclic reference validation at the another site of the remoting calls.
	private int GetAndIncreaseReferenceId(Object obj)
	{
		int referenceId = __currentReferenceId;
		__ObjectToReferenceIdMap.put(obj, new Integer(referenceId));
		__currentReferenceId++;
		return referenceId;
	}

	/**
	 * Encodes the object's own instance fields, each as a DataValue named after the field and
	 * typed by the field's declared type; the field array is cached per class.
	 */
	private Object TransformObjectToDataValueArray(Object obj, Class objectType) throws IllegalArgumentException, IllegalAccessException 
	{
		Object value = null;

		Field[] fields = __ClassToFieldsMap.get(objectType);
		if (fields == null)
		{
			fields = objectType.getDeclaredFields();
			__ClassToFieldsMap.put(objectType, fields);
		}
		
		ArrayList<DataValue> childValues = new ArrayList<DataValue>(fields.length);
		for (Field field : fields)
		{
			if ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC) //it's an instance field, not a static one
			{
				field.setAccessible(true);

				//if the field value is a null, then the propertyValue.GetValue() returns null as well. 
				Object childObject = field.get(obj);
				Class childType = field.getType();
				DataValue propertyValue = TransformToDataValue(childObject, childType, field.getName());
				childValues.add(propertyValue);
			}
		}
		value = Helper.ConvertToArray(childValues, DataValue.class);		

		return value;
	}

	/**
	 * Encodes each element with an empty name. For an Object[] the runtime class of each non-null
	 * element is used, so {5, "a"} yields an Integer value and a String value; other arrays use
	 * their component type.
	 */
	private Object TransformArrayToDataValueArray(Object obj)
	{
		Object value = null;

		int arrayLength = Array.getLength(obj);
		ArrayList<DataValue> elementValues = new ArrayList<DataValue>(arrayLength);
		
		for (int i = 0; i < arrayLength; i++)
		{
			Class elementType = obj.getClass().getComponentType();
			Object arrayElement = Array.get(obj, i);
			
			if (arrayElement != null && Object.class.equals(elementType))
			{
				Class arrayElementType = arrayElement.getClass(); 
				
				if (!elementType.equals(arrayElementType))
				{
					elementType = arrayElementType;
				}
			}
						
			DataValue elementValue = TransformToDataValue(arrayElement, elementType, "");				
			elementValues.add(elementValue);
		}
		value = Helper.ConvertToArray(elementValues, DataValue.class);
		
		return value;
	}

	/**
	 * Encodes one value. Null gives id 0 and a null value. A non-number already numbered yields
	 * its earlier id with a null value; otherwise mapped object types, arrays and strings get a
	 * fresh id plus their content, while other values keep id 0 and pass through. Example: one
	 * String passed twice becomes id 1 with its text, then id 1 with null.
	 */
	private DataValue TransformToDataValue(Object obj, Class objectType, String name)
	{
		if (objectType == null)
			throw new IllegalArgumentException("objectType");

		int referenceId = 0;
		Object value = obj;

		if (obj != null)
		{			
			// Numbers are never turned into back-references, so two equal boxed values each carry
			// their own value.
			if (!Number.class.isAssignableFrom(objectType) && __ObjectToReferenceIdMap.containsKey(obj))
			{
				Integer referenceIdObj = __ObjectToReferenceIdMap.get(obj);
				referenceId = referenceIdObj.intValue();
				value = null;
			}

			if (referenceId == 0)
			{
				if (CommunicationClassMapping.IsObjectType(objectType))
				{
					// The id is recorded before the fields are walked, so a field pointing back at
					// obj finds it in the map and emits a reference instead of recursing without
					// end.
					referenceId = GetAndIncreaseReferenceId(obj);
					try
					{
						value = TransformObjectToDataValueArray(obj, objectType);
					}
					catch (IllegalArgumentException ex)
					{
						TalvodorLogger.WriteError(ex);							
					}
					catch (IllegalAccessException ex)
					{
						TalvodorLogger.WriteError(ex);
					}

				}
				else if (objectType.isArray())
				{
					referenceId = GetAndIncreaseReferenceId(obj);
					value = TransformArrayToDataValueArray(obj);
				}
				else if (String.class.isAssignableFrom(objectType)) //string is a reference type but maps to string primitive data type
				{
					referenceId = GetAndIncreaseReferenceId(obj);
				}
			}
		}

		DataValue result = new DataValue(objectType, name, value, referenceId);

		return result;
	}

	private DataValue CreateExceptionDataValue(Exception exception)
	{
		if (exception == null)
			throw new IllegalArgumentException("exception");
		
		// Sent as a String-typed value whose name is the exception's class name and whose value is
		// its message, which may be null.
		DataValue dataValue = new DataValue(new String().getClass(), exception.getClass().getCanonicalName(), exception.getMessage());
		
		return dataValue;
	}

	/**
	 * Decodes the packet's values in order and copies the name, routing and exception flag across;
	 * any failure is logged and rethrown as a CommunicationException carrying the exception's
	 * text.
	 */
	public CommandPacket TransformToCommandPacket(DataPacket dataPacket) throws CommunicationException
	{		
		if (dataPacket == null)
			throw new IllegalArgumentException("dataPacket");

		ArrayList<Object> parameters = new ArrayList<Object>(dataPacket.DataValues().length);

		try
		{
			__ReferenceIdToObjectMap.clear();			
			for (DataValue dataValue : dataPacket.DataValues())
			{
				Object parameter = TransformFromDataValue(dataValue);
				parameters.add(parameter);
			}
		}
		catch (Exception e)
		{
			TalvodorLogger.Write(e);
			throw new CommunicationException(e.toString());
		}

		CommandPacket result = new CommandPacket(dataPacket.CommandName(), dataPacket.ControllerIndex(), dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), dataPacket.IsException(), Helper.ConvertToArray(parameters, Object.class));
		
		return result;
	}

	public DataPacket TransformToDataPacket(CommandPacket commandPacket)
	{
		if (commandPacket == null)
			throw new IllegalArgumentException("commandPacket");

		DataPacket result = null;
		
		__ObjectToReferenceIdMap.clear();
		// Numbering restarts at 1 for each packet, matching the incoming side, which treats only
		// ids above 0 as references.
		__currentReferenceId = 1;

		ArrayList<DataValue> values = new ArrayList<DataValue>(commandPacket.Parameters().length);
		boolean isException = commandPacket.IsException();

		try
		{
			for (Object parameter : commandPacket.Parameters())
			{
				if (parameter == null)
				{
					// A null argument has no class, so it is sent typed as Object, with an empty
					// name, a null value and id 0.
					DataValue nullDataValue = new DataValue(new Object().getClass(), "", null);
					values.add(nullDataValue);				
				}
				else
				{
					Class parameterClass = parameter.getClass(); 
					DataValue dataValue = TransformToDataValue(parameter, parameterClass, "");
					values.add(dataValue);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure discards the values built so far and sends the exception alone with the
			// exception flag set; the method still returns a packet.
			isException = true;

			values.clear();
			values.add(CreateExceptionDataValue(e));
		}

		result = new DataPacket(commandPacket.CommandName(), commandPacket.ControllerIndex(), commandPacket.ChannelIndex(), commandPacket.DeviceIndex(), isException, Helper.ConvertToArray(values, DataValue.class));
		
		return result;
	}
}
