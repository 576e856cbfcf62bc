/*
 * Immutable options for an SDK client, covering connection, logging, permissions, workspace file
 * access, authentication, client capabilities, MCP servers, hooks, commands, agents and session
 * settings. Every field has a default, so callers name only the settings they change. forSandbox
 * returns a copy that switches to manual permissions and enables read-only file access, with all
 * other fields kept.
 */
package com.pelrodor.sdk

import com.pelrodor.sdk.models.PermissionMode

/**
 * The file size cap defaults to 10 * 1024 * 1024 = 10485760 bytes. The default clientCapabilities
 * sets fs read and write to false, and nothing shown here syncs them with fileAccess.
 */
data class IFlowOptions(
    val url: String = "ws://localhost:8090/acp?peer=iflow",
    val timeout: Long = 300000,
    val logLevel: LogLevel = LogLevel.INFO,
    
    // 权限配置
    val permissionMode: PermissionMode = PermissionMode.AUTO,
    val autoStartProcess: Boolean = false,
    val processStartPort: Int? = null,
    
    // 工作空间和文件访问控制
    val cwd: String = "/",
    val fileAccess: Boolean = false,
    val fileAllowedDirs: List<String> = emptyList(),
    val fileReadOnly: Boolean = true,
    val fileMaxSize: Long = 10 * 1024 * 1024, // 10MB
    
    // 认证配置
    val authMethodId: String? = null,
    val authMethodInfo: Map<String, Any>? = null,
    
    // 客户端能力配置
    val clientCapabilities: Map<String, Any> = mapOf(
        "fs" to mapOf("readTextFile" to false, "writeTextFile" to false)
    ),
    
    // MCP服务器配置
    val mcpServers: List<McpServer> = emptyList(),
    
    // Hook 系统
    val hooks: Map<String, List<HookCommand>> = emptyMap(),

    // 命令系统
    val commands: List<CommandConfig> = emptyList(),

    // 代理管理
    val agents: List<CreateAgentConfig> = emptyList(),

    // 会话设置
    val sessionSettings: SessionSettings? = null
) {
    /**
     * 创建用于沙箱环境的配置
     */
    fun forSandbox() = copy(
        permissionMode = PermissionMode.MANUAL,
        fileAccess = true,
        fileReadOnly = true
    )
}
