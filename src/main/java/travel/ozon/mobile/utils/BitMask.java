/*
 * Keeps a set of boolean flags in one arbitrary-length BigInteger, addressed by bit index or by an
 * enum constant's ordinal. It converts to and from a decimal string, which is also its JSON form
 * through the Gson serializer and deserializer pair.
 */
package travel.ozon.mobile.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigInteger;

public final class BitMask
    implements Cloneable
{
    /**
     * Replaced, never mutated: BigInteger is immutable, so each setFlag stores a new value.
     */
    private BigInteger mBigInteger;

    public BitMask()
    {
        mBigInteger = new BigInteger("0");
    }

    public BitMask (int bitToSet)
    {
        this();
        mBigInteger = mBigInteger.setBit(bitToSet);
    }

    public BitMask (Enum... enums)
    {
        this();
        // Ordinals are used as bit positions, so reordering an enum's constants changes what a
        // stored mask means.
        for (Enum e : enums) setFlag(e.ordinal(), true);
    }

    public BitMask (String value)
    {
        // Expects decimal digits, so toString output reads back here; for example "8" gives bit 3
        // set. Text that is not a number throws NumberFormatException.
        mBigInteger = new BigInteger(value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The copy shares the BigInteger, and setFlag on either copy only reassigns that copy's
        // own field.
        return super.clone();
    }

    public boolean checkFlag(int bit)
    {
        return mBigInteger.testBit(bit);
    }

    public boolean checkFlag(Enum e)
    {
        return checkFlag(e.ordinal());
    }

    public void setFlag(int bit, boolean value)
    {
        if (value) mBigInteger = mBigInteger.setBit(bit);
        else mBigInteger = mBigInteger.clearBit(bit);
    }

    public boolean isZero(){
        return mBigInteger.equals(new BigInteger("0"));
    }

    @Override
    public String toString()
    {
        return mBigInteger.toString();
    }

    public static final JsonSerializer<BitMask> SERIALIZER = new JsonSerializer<BitMask>() {
        @Override
        public JsonElement serialize(BitMask mask, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(mask.toString());
        }
    };

    public static final JsonDeserializer<BitMask> DESERIALIZER = new JsonDeserializer<BitMask>() {
        @Override
        public BitMask deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return new BitMask(jsonElement.getAsString());
        }
    };
}
