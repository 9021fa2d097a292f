/*
 * TEClient signs with the constant's name, so renaming a constant changes every signature.
 */
package com.melteno.engage.te.model.type

/**
 * Which side signs a transaction id: the client signs requests, the server signs answers.
 */
enum class SignatureType {
    Client,
    Server
}
