/*
 * Final MAException subtype with only a default, message-less constructor.
 */
package com.velbetra.agent.Helpers;

final class MAMethodError extends MAException {
}
