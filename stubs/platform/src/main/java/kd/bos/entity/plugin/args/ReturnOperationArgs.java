// Stand-in for the platform: the event an operation plug-in gets when the operation returns, whatever came of it.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
