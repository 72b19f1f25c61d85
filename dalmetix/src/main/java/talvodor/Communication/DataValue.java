package talvodor.Communication;

import java.util.Arrays;
import java.util.Objects;

public final class DataValue
{
	private final Class __Type;
	private final String __Name;
	private final Object __Value;
	private final int __ReferenceId;

	public DataValue(Class type, String name, Object value)
	{
		// A reference id of 0 is the default.
		this(type, name, value, 0);
	}

	public DataValue(Class type, String name, Object value, int referenceId)
	{
		__Type = type;
		__Name = name;
		__Value = value;
		__ReferenceId = referenceId;
	}

	public Class GetType()
	{
		return __Type;
	}

	public String GetName()
	{
		return __Name;
	}

	// a DataValue[] for object and array types
	public Object GetValue()
	{
		return __Value;
	}

	public int GetReferenceId()
	{
		return __ReferenceId;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DataValue))
			return false;
		DataValue other = (DataValue) obj;
		// deepEquals compares DataValue[] values element by element, down through nested arrays.
		return Objects.equals(__Type, other.__Type) && Objects.equals(__Name, other.__Name)
				&& Objects.deepEquals(__Value, other.__Value) && __ReferenceId == other.__ReferenceId;
	}

	@Override
	public int hashCode()
	{
		// Wrapping the value lets deepHashCode hash array contents, matching deepEquals.
		return Objects.hash(__Type, __Name) * 31 + Arrays.deepHashCode(new Object[] { __Value });
	}
}
