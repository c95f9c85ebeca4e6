/*
 * Fixed Chinese messages, one per failure kind on the server read path.
 */
package org.alririo.fieldtest

/** The server-projection read path's fixed-copy reasons. */
enum class ServerFailure(val message: String) {
    UNAVAILABLE("暂时无法连接服务器，请检查网络与服务后重试。"),
    TLS("服务器 TLS 校验失败，请核对证书后重试。"),
    CREDENTIAL("设备凭证被拒绝，请联系管理员重新配发。"),
    INSTALLATION_STORAGE("无法读取或保存本机安装身份，请检查应用存储后重试。"),
    REPLY("服务器返回异常，请稍后重试。"),
}
