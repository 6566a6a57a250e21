/*
 * Parses a space-separated text command and dispatches it by reflection to a CommandHandler chosen
 * from a type-keyed map. A client first sends "use <type>", which stores the type in handlerType.
 * Later commands name a public method on that handler and pass the remaining tokens as String
 * arguments. Each failure becomes a VCommandException with its own status and code, and
 * errorMessage formats it into one reply line. The selection lives on the instance, so all
 * channels sharing one subclass instance see the same handler type.
 */
package com.jalnelix.vcommand.handler;

import com.jalnelix.vcommand.common.VCommandException;

import io.netty.channel.ChannelDuplexHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseHandler extends ChannelDuplexHandler {

    private static final String USE = "use";

    private Map<String, CommandHandler> commandHandlerContext;

    /**
     * volatile so that a selection made on one thread is seen by others; it stays null until the
     * first successful "use".
     */
    private volatile String handlerType;

    public BaseHandler(Map<String, CommandHandler> commandHandlerContext) {
        this.commandHandlerContext = commandHandlerContext;
    }

    /**
     *
     * <pre>
     * eg:
     *   use redis_handler -> handlerType = redis_handler
     *   hget key field -> hget(String key, String field)
     * </pre>
     *
     * @param command
     *            过来的命令
     */
    protected String handle(String command) throws VCommandException {
        if (StringUtils.isEmpty(command)) {
            throw new VCommandException(500, 10000, "You should specify command.");
        }

        // Splitting on a single space keeps inner empty tokens, so "hget  k" yields ["hget", "",
        // "k"] and the empty string becomes an argument.
        String[] splitedCmd = command.split(" ");
        String operation = getOperation(splitedCmd);
        // A leading space, as in " hget k", gives an empty first token and fails here with 10000.
        if (StringUtils.isEmpty(operation)) {
            throw new VCommandException(500, 10000, "You should specify command.");
        }

        // This check comes before the "use" branch, so nothing but "use" can run before a type is
        // chosen.
        if (handlerType == null && !USE.equalsIgnoreCase(operation)) {
            throw new VCommandException(501, 20000, "No handler type selected, please use command 'use xxx' first.");
        }

        if (USE.equalsIgnoreCase(operation)) {
            String type = getType(splitedCmd);
            if (StringUtils.isEmpty(type)) {
                throw new VCommandException(501, 20002, "USE must be followed by a handler type");
            }

            // Called only for its exception: an unknown type fails with 20001 before handlerType
            // is overwritten, so the previous selection is kept.
            getHandlerByType(type);
            handlerType = type;
            return "Handler type changed";
        }

        CommandHandler commandHandler = getHandlerByType(handlerType);
        // Example: after "use redis_handler", the command "hget key field" calls hget(String,
        // String) on the handler mapped to redis_handler.
        return invoke(commandHandler, operation, getArguments(splitedCmd));
    }

    /**
     * 命令出错时返回给客户端的一行: ERROR status (errorcode): message
     */
    protected String errorMessage(VCommandException e) {
        return "ERROR " + e.getStatus() + " (" + e.getErrorcode() + "): " + e.getMessage();
    }

    private String invoke(CommandHandler handler, String operation, String[] arguments) throws VCommandException {

        try {
            Object result = null;
            if (arguments == null) {
                // With no arguments only a public no-arg method matches, and getMethod also finds
                // public inherited ones such as toString.
                Method m = handler.getClass().getMethod(operation);
                result = m.invoke(handler);
            }
            else {
                // Every parameter type is String, so the target must declare exactly
                // arguments.length String parameters; overloads taking other types are not
                // matched.
                Class[] parameterTypes = new Class[arguments.length];
                Object[] objs = new Object[arguments.length];
                for (int i = 0; i < arguments.length; i++) {
                    parameterTypes[i] = String.class;
                    objs[i] = arguments[i];
                }
                Method m = handler.getClass().getMethod(operation, parameterTypes);
                result = m.invoke(handler, objs);
            }

            // A void method returns null here, so the reply is a fixed success text rather than a
            // value.
            if (result == null) {
                return "Execute method success but no response. Method: " + operation;
            }
            return result.toString();
        }
        catch (NoSuchMethodException e) {
            throw new VCommandException(502, 30000, "You have an error in your command, check the manual that corresponds to your handler.");
        }
        catch (InvocationTargetException e) {
            // A VCommandException thrown by the handler method is rethrown unchanged, so its own
            // status and code reach the client; any other exception becomes 30001.
            if (e.getTargetException() instanceof VCommandException)
                throw (VCommandException) e.getTargetException();

            throw new VCommandException(502, 30001, "You have an error in your command. Message: " + e.getTargetException().getMessage());
        }
        catch (Exception e) {
            throw new VCommandException(502, 30001, "You have an error in your command. Message: " + e.getMessage());
        }
    }

    private String getOperation(String[] splitedCmd) {
        return splitedCmd[0];
    }

    private String getType(String[] splitedCmd) {
        if (splitedCmd.length < 2) { return null; }
        return splitedCmd[1];
    }

    private String[] getArguments(String[] splitedCmd) {
        if (splitedCmd.length < 2)
            return null;

        // Copies every token after the first; for ["hget","k","f"] this gives ["k","f"].
        String[] arguments = new String[splitedCmd.length - 1];
        for (int i = 0; i < splitedCmd.length - 1; i++) {
            arguments[i] = splitedCmd[i + 1];
        }
        return arguments;
    }

    private CommandHandler getHandlerByType(String type) throws VCommandException {
        // The lookup uses the exact key, so the type is case-sensitive, unlike the "use" keyword.
        CommandHandler handler = commandHandlerContext.get(type);
        if (handler == null) {
            throw new VCommandException(501,
                    20001,
                    new StringBuilder().append("No handler configured for type: ").append(type).append(". \n")
                                       .append("Configured handler type: ")
                                       .append(commandHandlerContext.keySet()).toString());
        }

        return handler;
    }

}
