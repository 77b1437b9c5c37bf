/*
 * Base provider that fills an IQ's properties from its child elements by reflection. parse wraps
 * parseWithIntrospection, which checks that the parser is on the IQ's start tag, builds the object
 * with createInstance, lets parseRoot read the root, then calls parseTag for each start tag until
 * an end tag at or above the starting depth. The default parseTag reads the element text, finds a
 * getter named after the tag to learn the value type, and calls the matching setter with the text
 * converted by decode. Subclasses change one step by overriding createInstance, parseRoot or
 * parseTag.
 */
package com.quarano.vega.xmpp.providers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class VegaStanzasProvider<I extends IQ> extends IQProvider<I>
{
	/**
	 * Used by the default createInstance, so it needs an accessible no-argument constructor unless
	 * a subclass overrides that method.
	 */
	private final Class<I> elementClass;
	
    protected VegaStanzasProvider(Class<I> elementClass)
    {
        this.elementClass = elementClass;
    }

	@SuppressWarnings("unchecked")
	@Override
	public I parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
	{
    	try
    	{
    		// Reflection failures are rewrapped as SmackException so callers see only the
    		// exception types this method declares.
    		return (I)parseWithIntrospection(parser, initialDepth);
    	}
		catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException |  IllegalArgumentException | InvocationTargetException | ClassNotFoundException e)
		{
			throw new SmackException(e);
		}
	}

	public Object parseWithIntrospection(XmlPullParser parser, int initialDepth) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, XmlPullParserException, IOException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException
	{
        // Precondition: the parser must be on the IQ's start tag; otherwise this throws before any
        // instance is built.
        ParserUtils.assertAtStartTag(parser);
        Object instance = createInstance();
        
        // Runs while the parser is still on the root start tag, so an override can read root
        // attributes; the default does nothing.
        parseRoot(parser, instance);
        
        outerloop: while (true)
        {
            int eventType = parser.next();

            switch (eventType)
            {
	            case XmlPullParser.START_TAG:
	            {
	            	// The default parseTag reads through the child's end tag with nextText, so
	            	// that end tag never reaches this loop.
	            	parseTag(parser.getName(), parser, instance);
	                break;
	            }
	            case XmlPullParser.END_TAG:
	            {
	                // On an end tag getDepth equals its start tag's depth: with the root at depth
	                // 1, child end tags report 2 and the loop goes on, while the root's end tag
	                // reports 1 and stops it.
	                if (parser.getDepth() <= initialDepth)
	                {
	                    break outerloop;
	                }
	                break;
	            }
				case XmlPullParser.END_DOCUMENT:
					// Unchecked, so it passes through parse without being wrapped.
					throw new RuntimeException("Parsing failed. Reached unexpected END_DOCUMENT");
            }
        }
        // Confirms the parser is left on the root's end tag when parsing returns.
        ParserUtils.assertAtEndTag(parser);
        return instance;
	}

	protected void parseRoot(XmlPullParser parser, Object instance) throws IOException, XmlPullParserException
	{
	}

	/**
	 * Uses reflection to guess the corresponding setters to set values into the object. The value type
	 * is taken from the return type of the matching getter.
	 * 
	 * @param tag
	 * @param parser
	 * @param instance
	 * @throws NoSuchMethodException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ClassNotFoundException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	protected void parseTag(String tag, XmlPullParser parser, Object instance) throws NoSuchMethodException, IOException, XmlPullParserException, ClassNotFoundException, InvocationTargetException, IllegalAccessException
	{
    	String value = parser.nextText();
    	// Only the first letter is uppercased: tag "certificateType" maps to getCertificateType
    	// and setCertificateType, tag "id" to getId and setId.
    	Method getMethod = instance.getClass().getMethod("get" + Character.toUpperCase(tag.charAt(0)) + tag.substring(1));
    	// The getter's return type picks both the setter's parameter type and the decode
    	// conversion, so a property with a setter but no getter throws NoSuchMethodException.
    	Class<?> valueType = getMethod.getReturnType();
        Method setterMethod = instance.getClass().getMethod("set" + Character.toUpperCase(tag.charAt(0)) + tag.substring(1), valueType);
        // Rejects setters declared in IQ itself or in any of its superclasses, so child elements
        // can only set properties declared by the subclass.
        if (setterMethod.getDeclaringClass().isAssignableFrom(IQ.class))
        {
            throw new NoSuchMethodException(setterMethod.getName());
        }
        // Example: if getActive returns int, text "1" decodes to Integer 1 and setActive receives
        // 1.
        Object v = decode(valueType, value);
       	setterMethod.invoke(instance, v);
	}

	protected Object createInstance() throws InstantiationException, IllegalAccessException
	{
		// Class.newInstance needs an accessible no-argument constructor and fails with
		// InstantiationException or IllegalAccessException otherwise.
		return elementClass.newInstance();
	}
	
	protected static Object decode(Class<?> elClass, String str) throws ClassNotFoundException
	{
        // Matches on the class name: primitives by keyword, plus String, Integer and Class; "int"
        // and "java.lang.Integer" both go through Integer.valueOf. Bad numeric text throws
        // NumberFormatException, which parse does not wrap.
        switch (elClass.getName())
        {
        case "java.lang.String":
        	return str;
        case "boolean":
            // Gives true only for "true" in any letter case; any other text gives false.
            return Boolean.valueOf(str);
        case "int":
        case "java.lang.Integer":
            return Integer.valueOf(str);
        case "long":
            return Long.valueOf(str);
        case "float":
            return Float.valueOf(str);
        case "double":
            return Double.valueOf(str);
        case "short":
            return Short.valueOf(str);
        case "byte":
            return Byte.valueOf(str);
        case "java.lang.Class":
        	// Loads the named class with this class's loader without running its static
        	// initializers.
        	return Class.forName(str, false, VegaStanzasProvider.class.getClassLoader());
        }
 
        // Any type not listed above decodes to null.
        return null;
	}
}
